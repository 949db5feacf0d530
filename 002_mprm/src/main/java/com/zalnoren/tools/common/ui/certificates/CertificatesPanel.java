package com.zalnoren.tools.common.ui.certificates;

import com.zalnoren.tools.common.Messages;
import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A label and a check-box table that lists the signing certificates of the user's keystore (see
 * {@link CertUtils}) so that some can be picked by their UIDs.
 */
public class CertificatesPanel {

	private static final int TABLE_HEIGHT_HINT = 80;

	private final CheckboxTableViewer viewer;

	private List<ICertificateDescriptor> certificates;

	/**
	 * UIDs given to {@link #initialize(List)} that the table does not show; they are kept so that
	 * a keystore that cannot be opened now does not lose them.
	 */
	private final List<Object> hiddenUids = new ArrayList<Object>();

	/**
	 * Creates the panel in a parent with a {@link GridLayout}.
	 * 
	 * @param parent
	 *            the parent
	 * @param horizontalSpan
	 *            the number of the parent's columns the panel takes
	 * @param verticalSpan
	 *            the number of the parent's rows the panel takes
	 */
	public CertificatesPanel(Composite parent, int horizontalSpan, int verticalSpan) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = horizontalSpan;
		data.verticalSpan = verticalSpan;
		composite.setLayoutData(data);

		Label label = new Label(composite, SWT.NONE);
		label.setText(NLS.bind(Messages.CertificatesPanel_Label, CertUtils.getKeyStoreFile()));
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = TABLE_HEIGHT_HINT;
		viewer.getTable().setLayoutData(tableData);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				ICertificateDescriptor descriptor = (ICertificateDescriptor) element;
				Certificate certificate = descriptor.getCertificateChain()[0];
				if (certificate instanceof X509Certificate) {
					return descriptor.getAlias() + " - " //$NON-NLS-1$
							+ ((X509Certificate) certificate).getSubjectX500Principal().getName();
				}
				return descriptor.getAlias();
			}
		});
	}

	/**
	 * Lists the certificates of the keystore and checks those with the given UIDs.
	 * 
	 * @param uids
	 *            the UIDs (String aliases) to check, or <code>null</code> for none
	 */
	public void initialize(List uids) {
		certificates = CertUtils.getAllCertificates();
		viewer.setInput(certificates);
		hiddenUids.clear();
		if (uids == null) {
			return;
		}
		List<ICertificateDescriptor> checked = new ArrayList<ICertificateDescriptor>();
		for (Object uid : uids) {
			ICertificateDescriptor found = null;
			for (ICertificateDescriptor descriptor : certificates) {
				if (descriptor.getAlias().equals(uid)) {
					found = descriptor;
					break;
				}
			}
			if (found != null) {
				checked.add(found);
			} else if (uid != null) {
				hiddenUids.add(uid);
			}
		}
		viewer.setCheckedElements(checked.toArray());
	}

	/**
	 * Returns the UIDs of the checked certificates (and of given ones the table cannot show).
	 * 
	 * @return a list of String UIDs, never <code>null</code>
	 */
	public List getSignCertificateUids() {
		List<Object> result = new ArrayList<Object>(hiddenUids);
		for (Object element : viewer.getCheckedElements()) {
			result.add(((ICertificateDescriptor) element).getAlias());
		}
		return result;
	}
}
