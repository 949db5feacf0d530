package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.images.ImageDecoration;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;
import com.zalnoren.eclipse.mprm.resolve.IStateReason;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * Provides icon for resolve solution entries and decoration for solutions. The
 * icon is based on selected criteria and is decorated with given decorator.
 * There is cached of the generated images based on the icon that should be used.
 */
public final class ResolveIconProvider {

	/** Cache of the decorated icons keyed by their background image and decorator. */
	private final Map<List<Image>, Image> imageToDecoratedImage;

	/** The decoration added to the icons. */
	private final Image decorator;

	/**
	 * Creates icon provider for set of resolve solution entries with given
	 * decorator to mark added/removed entries.
	 * 
	 * @param decorator
	 *            for the icon.
	 */
	public ResolveIconProvider(Image decorator) {
		this.decorator = decorator;

		// Holds only images created by decorate. Images from UIResources are not stored here and
		// are not disposed by this class.
		imageToDecoratedImage = new Hashtable<List<Image>, Image>();
	}

	/**
	 * Gets the icon for resolve solution entry. Where entries are shown in the
	 * table.
	 * 
	 * @param entry
	 *            for which icon is needed.
	 * @return icon for requested resolve solution entry.
	 */
	public Image getEntryIcon(IResolveSolutionEntry entry) {
		// A null entry gives a null icon.
		if (entry == null) {
			return null;
		}
		
		// Separators get the plain separator icon with no decoration.
		if (entry instanceof ResolveSolutionEntrySeparator) {
			return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.horizontal_separator_icon"); //$NON-NLS-1$
		}

		Image icon = null;

		boolean isOptional = entry.isOptional();
		// An entry counts as multiple when it has any multiple siblings, which selects the 0-n or
		// 1-n icon over 0-1 or 1-1.
		boolean isMultiple = !Utility.isEmptyArray(entry.getMultipleSiblings());
		boolean isSatisfied = entry.isSatisfied();
		Image warningDecorator = null;

		// Fragment entries pick an icon from optional and multiple only; they never get the
		// warning decoration.
		if (entry.isExtend()) {
			if (isOptional) {
				icon = isMultiple ? UIResources
						.getImage("com.zalnoren.tools.mprm.eclipse.fragment_object_0-n_icon") //$NON-NLS-1$
						: UIResources
								.getImage("com.zalnoren.tools.mprm.eclipse.fragment_object_0-1_icon"); //$NON-NLS-1$
			} else { // not isOptional

				icon = isMultiple ? UIResources
						.getImage("com.zalnoren.tools.mprm.eclipse.fragment_object_1-n_icon") //$NON-NLS-1$
						: UIResources
								.getImage("com.zalnoren.tools.mprm.eclipse.fragment_object_1-1_icon"); //$NON-NLS-1$
			}
		} else { // plug-in entries
			if (isOptional) {
				icon = isMultiple ? UIResources
						.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_0-n_icon") //$NON-NLS-1$
						: UIResources
								.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_0-1_icon"); //$NON-NLS-1$
			} else { // not isOptional
				icon = isMultiple ? UIResources
						.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-n_icon") //$NON-NLS-1$
						: UIResources
								.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon"); //$NON-NLS-1$
			}

			// An unsatisfied plug-in entry always gets the 0-1 or 0-n icon, even when it is not
			// optional. It also gets the warning decorator.
			if (!isSatisfied) { // warning icon
				warningDecorator = UIResources
						.getImage("com.zalnoren.tools.mprm.eclipse.decorator_warning_icon"); //$NON-NLS-1$

				// unsatisfied entries are shown with the optional icon.
				icon = isMultiple ? UIResources
						.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_0-n_icon") //$NON-NLS-1$
						: UIResources
								.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_0-1_icon"); //$NON-NLS-1$
			}
		}

		// The warning decorator takes precedence over the one given to the constructor.
		return decorate(
				icon,
				warningDecorator != null ? warningDecorator
						: decorator);
	}

	/**
	 * Gets the icon for resolve solution.
	 * 
	 * @param solution
	 *            for which icon is needed.
	 * @return icon for requested resolve solution.
	 */
	public Image getSolutionIcon(IResolveSolution solution) {
		Image icon = UIResources
				.getImage("com.zalnoren.tools.mprm.eclipse.require_plugins_object_icon"); //$NON-NLS-1$

		return decorate(icon, decorator);
	}

	/**
	 * Gets the icon for the given state reason.
	 * 
	 * @param stateReason
	 *            the reason give it assigned icon.
	 * @return icon for the given reason.
	 */
	public Image getStateReasonIcon(IStateReason stateReason) {
		// The local decorator hides the field, so the constructor's decoration never applies to
		// state reasons.
		Image backgroudImage = null;
		Image decorator = null;

		switch (stateReason.getType()) {
		// Type 1 adds the error decorator, then falls through to share type 0's background.
		case IStateReason.TYPE_NOT_SATISFIED:
			decorator = UIResources.getImage("com.zalnoren.tools.mprm.eclipse.decorator_error_icon"); //$NON-NLS-1$
			// falls through to use the same background image
		case IStateReason.TYPE_SATISFIED:
			backgroudImage = UIResources
					.getImage("com.zalnoren.tools.mprm.eclipse.requirement_object_icon"); //$NON-NLS-1$
			break;
		// Type 2 adds the conflict decorator. Any other type leaves both images null, and decorate
		// then returns null.
		case IStateReason.TYPE_CONFLICTED:
			backgroudImage = UIResources
					.getImage("com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon"); //$NON-NLS-1$
			decorator = UIResources
					.getImage("com.zalnoren.tools.mprm.eclipse.decorator_conflict_icon"); //$NON-NLS-1$
		}

		return decorate(backgroudImage, decorator);
	}

	/** Disposes the generated decorated images. */
	public void dispose() {
		// Only the images created here are disposed.
		Iterator<Image> valuesIter = imageToDecoratedImage.values().iterator();
		while (valuesIter.hasNext()) {
			Image image = valuesIter.next();
			image.dispose();
		}
		// A later decorate call builds new images instead of returning disposed ones.
		imageToDecoratedImage.clear();
	}

	/**
	 * Decorates the background image with the given decoration.
	 * 
	 * @param backgroundImage
	 *            for which decoration is needed.
	 * @param decorator
	 *            the decoration to add, or <code>null</code> for none.
	 * @return decorated icon.
	 */
	private Image decorate(Image backgroundImage, Image decorator) {
		// With no decorator the background image is returned as it is and nothing is cached.
		if (decorator == null) {
			return backgroundImage;
		}

		// The cache is looked up by the background image and the decorator.
		List<Image> key = Arrays.asList(backgroundImage, decorator);
		Image decoratedImage = imageToDecoratedImage.get(key);
		if (decoratedImage != null) {
			return decoratedImage;
		}

		ImageDecoration imageDecoration = new ImageDecoration(backgroundImage,
				decorator);
		decoratedImage = imageDecoration.createImage();

		// The stored image belongs to this provider until dispose.
		imageToDecoratedImage.put(key, decoratedImage);

		return decoratedImage;
	}

}
