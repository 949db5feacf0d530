package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.ServerList;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepository;
import com.zalnoren.mprm.admin.softrepository.task.BundleReport;
import com.zalnoren.mprm.admin.softrepository.task.RepositoryTask;
import com.zalnoren.mprm.rac.RemoteAccessClient;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ui.SWTUserInteraction;
import com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.common.ui.installation.ProgressInputStream;
import com.zalnoren.tools.common.ui.security.InteractiveConnectionHandler;
import com.zalnoren.tools.common.ui.security.InteractiveHostnameVerifier;
import com.zalnoren.tools.common.ui.security.InteractiveTrustManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

/**
 * The class processes the selection of given mPRM archives and deploys them to the server provided
 */
public final class MPRMProcessor extends AbstractInstallationItemProcessor {

  /* (non-Javadoc)
   * @see com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor#getGeneralTargetName()
   */
  public String getGeneralTargetName() {
    return NLSMessages.MPRMProcessor_mPRM_Server_Name;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor#getInstallationTargets()
   */
  public InstallationTarget[] getInstallationTargets() {
    // get the data list from the singleton object
    List serverDataList = ServerList.getDefault().getServers();
    // Every entry of the server list must be an InstallationTarget, or toArray throws
    // ArrayStoreException.
    return (InstallationTarget[]) serverDataList.toArray(new InstallationTarget[serverDataList.size()]);
  }

  /* (non-Javadoc)
   * @see com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor#getSupportedMimeTypes()
   */
  public String[] getSupportedMimeTypes() {
    return new String[] {"application/zip", "application/java-archive"}; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /* (non-Javadoc)
   * @see com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor#getGeneralTargetImageDescriptor()
   */
  public ImageDescriptor getGeneralTargetImageDescriptor() {
    return UIResources.getImageDescriptor("com.zalnoren.tools.mprm.eclipse.mprm_server_icon"); //$NON-NLS-1$
  }

  /* (non-Javadoc)
   * @see com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor#processInstallationItems(com.zalnoren.tools.common.ui.installation.InstallationItem[],
   * java.util.Map, com.zalnoren.tools.common.ui.installation.InstallationTarget,
   * org.eclipse.core.runtime.IProgressMonitor)
   */
  public IStatus processInstallationItems(final InstallationItem[] items, final Map args,
      final InstallationTarget target, final IProgressMonitor monitor) {
    Map preparationProps = getPreparationProperties(target, args);
    // The total work is two units per item: one for preparation and one for installation. For
    // example, 3 items give 6 units, 3 prepared and 3 installed.
    SubMonitor progressIndicator = SubMonitor.convert(monitor, 2 * items.length);
    // the processor is responsible to destroy all items
    ServerData serverData = (ServerData) target;
    Dictionary credentials = new Hashtable(1, 1.f);
    credentials.put("userPassword", serverData.getPassword()); //$NON-NLS-1$
    Dictionary params = new Hashtable(2, 1.f);
    params.put("trustManager", new InteractiveTrustManager(null, new SWTUserInteraction(), //$NON-NLS-1$
        InteractiveConnectionHandler.getTemporaryStore(), getHostFromURL(serverData.getURLString())));
    params.put("hostnameVerifier", new InteractiveHostnameVerifier(new SWTUserInteraction(), //$NON-NLS-1$
        InteractiveConnectionHandler.getTemporaryStore()));
    RemoteAccessClient rac = null;
    MultiStatus warnings = new MultiStatus("com.zalnoren.tools.mprm.eclipse", 0, //$NON-NLS-1$
        NLSMessages.MprmServerSelector_Install_To_Title, null);
    try {
      // Connecting happens inside the try block, so connection failures come back as an ERROR
      // status. The items are prepared only after a successful connect.
      rac = RemoteAccessClient.connect(serverData.getURLString(), serverData.user, credentials, params);
      SoftwareRepository sr = (SoftwareRepository) rac.getService(SoftwareRepository.class.getName());
      IStatus prepStatus = prepareItems(items, preparationProps, progressIndicator.newChild(items.length));

      if (prepStatus != null) {
        // A null status counts as success. Only ERROR or CANCEL stops processing; warnings and
        // infos continue.
        if (prepStatus.matches(IStatus.ERROR) || prepStatus.matches(IStatus.CANCEL)) {
          return prepStatus;
        }
      }
      for (InstallationItem item : items) {
        IStatus result = installFile(sr, item, progressIndicator.newChild(1));
        if (result != null) {
          // The first failing item stops the loop, and items installed before it stay on the
          // server. A status holding only warnings does not stop the loop; it is returned at the end.
          if (result.matches(IStatus.ERROR) || result.matches(IStatus.CANCEL)) {
            return result;
          }
          warnings.add(result);
        }
        if (progressIndicator.isCanceled()) {
          return Status.CANCEL_STATUS;
        }
      }
    } catch (Exception e) {
      return new Status(IStatus.ERROR, "com.zalnoren.tools.mprm.eclipse", e.getMessage(), e); //$NON-NLS-1$
    } finally {
      if (rac != null)
        rac.close();
      for (int i = 0; i < items.length; i++) {
        items[i].dispose();
      }
      ServerList.getDefault().saveList();
    }
    progressIndicator.done();
    // Cancellation is checked again because it may be requested after the last item finishes.
    if (progressIndicator.isCanceled()) {
      return Status.CANCEL_STATUS;
    }
    return warnings;
  }

  /**
   * Gets the host from URL.
   * 
   * @param url
   *          the URL
   * 
   * @return the host from URL
   */
  public static String getHostFromURL(final String url) {
    try {
      URL serverUrl = new URL(url);
      return serverUrl.getHost();
    } catch (MalformedURLException mue) {
      int idx = url.indexOf("://"); //$NON-NLS-1$
      if (idx != -1) {
        idx += 3;
        int end1 = url.indexOf(':', idx);
        int end2 = url.indexOf('/', idx);
        int end = Math.min(end1 > 0 ? end1 : url.length(), end2 > 0 ? end2 : url.length());
        return url.substring(idx, end);
      } else {
        return null;
      }
    }
  }

  /**
   * Method for installing one {@link InstallationItem}
   * 
   * @param sr
   *          the software repository service
   * @param item
   *          - the {@link InstallationItem} that will be installed to the server
   * @param monitor
   *          the monitor
   * 
   * @return resulting status of the operation
   * 
   * @throws Exception
   *           the exception
   */
  private static IStatus installFile(final SoftwareRepository sr, final InstallationItem item,
      final IProgressMonitor monitor) throws Exception {
    IStatus result = Status.OK_STATUS;
    File install;
    // An item without children is wrapped into a new archive together with generated manifest and
    // provisioning entries. An item with children is uploaded straight from its location.
    if (item.getChildren() == null) {
      // The same path is reused on every call and deleted after the upload.
      install = new File(Activator.getDefault().getStateLocation().toFile(), "tmp.par"); //$NON-NLS-1$
      InputStream is = null;
      ZipOutputStream zipOut = null;
      FileOutputStream fileOut = null;
      try {
        monitor.setTaskName(NLSMessages.MPRMProcessor_Preparing_Archive);
        is = item.getInputStream();
        File file = new File(item.getLocation());
        String fileName = file.getName();
        String provisioning = getProvisioning(item);
        fileOut = new FileOutputStream(install);
        zipOut = new ZipOutputStream(fileOut);
        // Entry order is manifest, provisioning.xml, then the file at the archive root. The root
        // entry name must equal the "/"-prefixed name that getClientData writes.
        zipOut.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF")); //$NON-NLS-1$
        // getBytes() uses the platform default charset.
        zipOut.write(NLSMessages.MPRMProcessor_Manifest_Version.getBytes());
        zipOut.closeEntry();
        zipOut.putNextEntry(new ZipEntry("META-INF/provisioning.xml")); //$NON-NLS-1$
        zipOut.write(provisioning.getBytes());
        zipOut.closeEntry();
        zipOut.putNextEntry(new ZipEntry(fileName));
        FileUtils.copy(is, zipOut);
        zipOut.closeEntry();
      } finally {
        // The zip stream must be closed so its central directory is written before the archive is
        // read for upload.
        FileUtils.close(new Closeable[] { zipOut, fileOut, is });
      }
    } else {
      install = new File(item.getLocation());
    }
    InputStream is = null;
    SubMonitor submonitor = null;
    try {
      // The work total is twice the archive length. The first half is marked done at once and the
      // second half is counted as bytes are read. For example, a 1000-byte archive gives 2000
      // units with 1000 done immediately. The int cast and the doubling keep this meaningful only
      // below 1 GiB.
      submonitor = SubMonitor.convert(monitor, ((int) install.length()) * 2);
      // the first half of the work is counted as done before uploading
      submonitor.worked((int) install.length());
      submonitor.setTaskName(NLSMessages.MPRMProcessor_Uploading_To_Server);
      is = new ProgressInputStream(new FileInputStream(install), submonitor);
      RepositoryTask task = sr.importBundlesSync(is, null);
      long ids[] = task.getFileIds();
      // With no file ids the result stays OK.
      if (ids != null && ids.length > 0) {
        Vector errors = new Vector();
        Vector warnings = new Vector();
        for (int i = 0; i < ids.length; i++) {
          BundleReport[] reports = task.getReports(ids[i]);
          for (int j = 0; j < reports.length; j++) {
            String[] err = reports[j].getErrors();
            for (int k = 0; k < err.length; k++) {
              errors.addElement(err[k]);
            }
            String[] wrn = reports[j].getWarnings();
            for (int k = 0; k < wrn.length; k++) {
              warnings.addElement(wrn[k]);
            }
          }
        }
        // All errors and warnings from all reports go into one MultiStatus. Its severity is the
        // highest child severity, so any error makes the caller stop.
        if (errors.size() > 0 || warnings.size() > 0) {
          MultiStatus ms = new MultiStatus("com.zalnoren.tools.mprm.eclipse", //$NON-NLS-1$
              -1, NLS
                  .bind(NLSMessages.MPRMProcessor_Problems_While_Installing, item.getName()),
              null);
          for (int i = 0; i < errors.size(); i++) {
            ms.add(new Status(IStatus.ERROR, "com.zalnoren.tools.mprm.eclipse", //$NON-NLS-1$
                (String) errors.elementAt(i)));
          }
          for (int i = 0; i < warnings.size(); i++) {
            ms.add(new Status(IStatus.WARNING, "com.zalnoren.tools.mprm.eclipse", //$NON-NLS-1$
                (String) warnings.elementAt(i)));
          }
          result = ms;
        }
      }
    } finally {
      FileUtils.close(new Closeable[] { is });
      // This deletes whichever file was uploaded. For items with children, that is the file at the
      // item's own location.
      install.delete();
    }
    submonitor.done();
    return result;
  }

  /**
   * Gets the provisioning information of the given {@link InstallationItem}
   * 
   * @param item
   *          - the {@link InstallationItem} for which the provisioning should be created
   * 
   * @return the provisioning information as string
   * 
   * @throws Exception
   *           the exception
   */
  private static String getProvisioning(final InstallationItem item) throws Exception {
    File file = new File(item.getLocation());
    StringBuffer result = new StringBuffer();
    // header of provisioning
    result.append("<?xml version=\"1.0\" ?>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    result
        .append(
            "<provisioning-archive xmlns=\"http://java.sun.com/xml/ns/j2ee-cp\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee-cp Provisioning_1_0.xsd\">") //$NON-NLS-1$
        .append("\n"); //$NON-NLS-1$
    result.append(getClientData(file, item.getMimeType())).append("\n"); //$NON-NLS-1$
    result.append("</provisioning-archive>"); //$NON-NLS-1$
    return result.toString();
  }

  /**
   * Gets the information for the item that appears within the archive.
   * 
   * @param file
   *          the {@link File} which should be further analyzed
   * @param mimeType
   *          - the mime type of this {@link File}
   * 
   * @return String representation of the client data
   * 
   * @throws Exception
   *           the exception
   */
  private static String getClientData(final File file, final String mimeType) throws Exception {
    StringBuffer result = new StringBuffer();
    result.append("<client-bundle>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    result.append("<bundle-type>APPLICATION</bundle-type>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    String contentID = file.getName();
    // These are the same types that getSupportedMimeTypes() declares.
    if ("application/zip".equals(mimeType) || "application/java-archive".equals(mimeType)) { //$NON-NLS-1$ //$NON-NLS-2$
      ZipFile zip = null;
      try {
        zip = new ZipFile(file);
        ZipEntry mf = zip.getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$
        // The content-file element is written only when the archive has a manifest. content-id is
        // always the plain file name.
        if (mf != null) {
          result.append("<content-file mime-type=\"application/x-osgi-bundle\">") //$NON-NLS-1$
              .append("/").append(file.getName()).append("</content-file>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      } finally {
        FileUtils.close(new ZipFile[] { zip });
      }
    }
    result.append("<content-id>").append(contentID).append("</content-id>"); //$NON-NLS-1$ //$NON-NLS-2$
    result.append("\n"); //$NON-NLS-1$
    result.append("</client-bundle>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    return result.toString();
  }

}
