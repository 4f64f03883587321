package webserviceclient;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ListIterator;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class GeneralHelper {

    public final static String pathSeparator = System.getProperty("file.separator");
    public static int tmpDirPathWithPathSeparatorLength;
    public static SSLSocketFactory socketFactory;
    private final static FBMSStringBuilder newTempMailFileSB;
    private final static FBMSStringBuilder pathBuildingSB;

    public static File getTempMailFile() {
        File localTempMailFile;
        synchronized (newTempMailFileSB) {
            newTempMailFileSB.setLength(tmpDirPathWithPathSeparatorLength);
            newTempMailFileSB.append(getNewGUID()).append(".eml");
            localTempMailFile = new File(newTempMailFileSB.toString());
            localTempMailFile.deleteOnExit();
        }
        return localTempMailFile;
    }

    public static File getTempFileWithSuffix(String suffix) {
        File localTempMailFile;
        synchronized (newTempMailFileSB) {
            newTempMailFileSB.setLength(tmpDirPathWithPathSeparatorLength);
            newTempMailFileSB.append(getNewGUID()).append('.').append(suffix);
            localTempMailFile = new File(newTempMailFileSB.toString());
            localTempMailFile.deleteOnExit();
        }
        return localTempMailFile;
    }

    /**
     * copy an image file to the temporally directory and converts it to a jpg
     */
    public static File copyImage(File inputFile) {
        try {
            final String suffixToLower = getFileNameSuffix(inputFile.getPath()).toLowerCase();
            if (suffixToLower.equals("png") || suffixToLower.equals("gif")) {
                return inputFile;
            }
            final File localTempImgFile;
            synchronized (pathBuildingSB) {
                pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
                pathBuildingSB.append(getNewGUID()).append(".jpg");
                localTempImgFile = new File(pathBuildingSB.toString());
                localTempImgFile.deleteOnExit();
            }
            final BufferedImage bi = ImageIO.read(inputFile);
            ImageIO.write(bi, "jpg", localTempImgFile);
            return localTempImgFile;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * copy an image file in the temporally directory and converts it to a jpg, if necessary, maintaining the original file name
     */
    public static File copyImageWithSameFileName(File inputFile) {
        try {
            final String path = inputFile.getPath();
            final String suffixToLower = getFileNameSuffix(path).toLowerCase();
            if (suffixToLower.equals("png") || suffixToLower.equals("gif")) {
                return inputFile;
            }
            final File localTempImgFile = getTempFile(getFileNameWithoutSuffix(path) + ".jpg");
            final BufferedImage bi = ImageIO.read(inputFile);
            ImageIO.write(bi, "jpg", localTempImgFile);
            return localTempImgFile;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * scale and save an image to the temporally directory
     * @return the File containing the scaled image or the image file in case it is not necessary to scale it
     */
    public static File scaleAndSaveImage(int maxWidth, int maxHeight, File imageFile) {
        try {
            final String imageFileName = imageFile.getName();
            final String suffixToLower = getFileNameSuffix(imageFileName).toLowerCase();
            boolean copy;
            final int imageWidth;
            final int imageHeight;
            Image im;
            if (suffixToLower.equals("gif")) {
                copy = false;
                final BufferedImage bi = ImageIO.read(imageFile);
                imageWidth = bi.getWidth();
                imageHeight = bi.getHeight();
                im = bi;
            } else {
                copy = !suffixToLower.equals("png");
                im = Toolkit.getDefaultToolkit().createImage(imageFile.getPath());
                final ImageIcon imageIcon = new ImageIcon(im);
                int iw = imageIcon.getIconWidth();
                if (iw == -1) {
                    final BufferedImage bi = ImageIO.read(imageFile);
                    iw = bi.getWidth();
                    imageHeight = bi.getHeight();
                    im = bi;
                } else {
                    imageHeight = imageIcon.getIconHeight();
                }
                imageWidth = iw;
            }
            if (imageWidth <= maxWidth && imageHeight <= maxHeight) {
                if (copy) {
                    return copyImageWithSameFileName(imageFile);
                } else {
                    return imageFile;
                }
            } else {
                final int origWidth = imageWidth;
                final int origHeight = imageHeight;
                final double relation = ((double) imageWidth) / imageHeight;
                final int targetWidth, targetHeight;
                if (imageWidth >= imageHeight) {
                    targetWidth = maxWidth;
                    targetHeight = (int) (targetWidth / relation);
                } else {
                    targetHeight = maxHeight;
                    targetWidth = (int) (relation * targetHeight);
                }
                final BufferedImage outputImage = getDownScaledInstance(im, origWidth, origHeight, targetWidth, targetHeight);
                final File outputFile;
                if (suffixToLower.equals("jpg")) {
                    outputFile = getTempFile(imageFileName);
                } else {
                    outputFile = getTempFile(getFileNameWithoutSuffix(imageFileName) + ".jpg");
                }
                ImageIO.write(outputImage, "jpg", outputFile);
                return outputFile;
            }
        } catch (Throwable e) {
            return imageFile;
        }
    }

    private static File getTempHTMLFile() {
        final File localTempHTMLFile;
        synchronized (pathBuildingSB) {
            pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
            pathBuildingSB.append(getNewGUID()).append(".html");
            localTempHTMLFile = new File(pathBuildingSB.toString());
            localTempHTMLFile.deleteOnExit();
        }
        return localTempHTMLFile;
    }

    public static File getTempFile(String fileName) {
        final File localTempFile;
        synchronized (pathBuildingSB) {
            pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
            pathBuildingSB.append(getNewGUID());
            final File folder = new File(pathBuildingSB.toString());
            folder.mkdirs();
            folder.deleteOnExit();
            pathBuildingSB.append(pathSeparator);
            appendFileNameConformString(fileName, pathBuildingSB);
            localTempFile = new File(pathBuildingSB.toString());
            localTempFile.deleteOnExit();
        }
        return localTempFile;
    }

    public static boolean downloadFile(FileInfo fileToDownload, JProgressBar jProgressBar, Session session) {
        FBMSBufferedFileOutputStream fbmsFS = null;
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();

        final File fileToSaveTo = getTempFile(FileInfo.getFileName(fileToDownload));
        try {
            final int fileSize = (int) FBMSSize.getFileSizeInByte(FileInfo.getFileSize(fileToDownload));
            fbmsFS = FBMSBufferedFileOutputStream.construct(new FileOutputStream(fileToSaveTo), fileSize);
            socketToServer = connectAndQuery(fileToDownload, session, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.isEmpty()) {
                    FBMSBufferedSocketInputStreamReader.receiveAndSetProgressBar(fbmsFS, fileSize, jProgressBar, fbmsBSR);
                    break;
                }
            }
        } catch (Throwable ex) {
            handleErrorOnFileDownload(fbmsFS, ex, fileToSaveTo, jProgressBar, socketToServer);
            FileInfo.setLocalFile(null, fileToDownload);
            return false;
        }
        try {
            FBMSBufferedFileOutputStream.close(fbmsFS);
        } catch (Throwable e) {
        }
        closeSocket(socketToServer);
        finishProgressBar(jProgressBar);
        FileInfo.setLocalFile(fileToSaveTo, fileToDownload);
        return true;
    }

    public static void initializeProgressBarStringPainted(final int maximum, final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setMinimum(0);
                jProgressBar.setMaximum(maximum);
                jProgressBar.setStringPainted(true);
                jProgressBar.setString(null);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setMinimum(0);
                            jProgressBar.setMaximum(maximum);
                            jProgressBar.setStringPainted(true);
                            jProgressBar.setString(null);
                        }
                    }
                });
            }
        }
    }

    public static void initializeProgressBar(final int maximum, final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setMinimum(0);
                jProgressBar.setMaximum(maximum);
                jProgressBar.setStringPainted(true);
                jProgressBar.setString("");
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setMinimum(0);
                            jProgressBar.setMaximum(maximum);
                            jProgressBar.setStringPainted(true);
                            jProgressBar.setString("");
                        }
                    }
                });
            }
        }
    }

    public static void increaseProgressBarByOne(JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            setProgressBar(jProgressBar.getValue() + 1, jProgressBar);
        }
    }

    public static void setProgressBar(final int value, final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (value > jProgressBar.getMaximum()) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setValue(value);
                if (jProgressBar.isIndeterminate()) {
                    return;
                }
                final Rectangle progressRect = jProgressBar.getBounds();
                progressRect.x = 0;
                progressRect.y = 0;
                jProgressBar.paintImmediately(progressRect);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setValue(value);
                            if (jProgressBar.isIndeterminate()) {
                                return;
                            }
                            final Rectangle progressRect = jProgressBar.getBounds();
                            progressRect.x = 0;
                            progressRect.y = 0;
                            jProgressBar.paintImmediately(progressRect);
                        }
                    }
                });
            }
        }
    }

    public static void finishProgressBar(final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setString("");
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        jProgressBar.setString("");
                    }
                });
            }
            setProgressBar(jProgressBar.getMaximum(), jProgressBar);
            setProgressBar(0, jProgressBar);
        }
    }

    public static void setProgressBarIndeterminate(final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setIndeterminate(true);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setIndeterminate(true);
                        }
                    }
                });
            }
        }
    }

    public static void setProgressBarDeterminate(final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setIndeterminate(false);
                final Rectangle progressRect = jProgressBar.getBounds();
                progressRect.x = 0;
                progressRect.y = 0;
                jProgressBar.paintImmediately(progressRect);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setIndeterminate(false);
                            final Rectangle progressRect = jProgressBar.getBounds();
                            progressRect.x = 0;
                            progressRect.y = 0;
                            jProgressBar.paintImmediately(progressRect);
                        }
                    }
                });
            }
        }
    }

    private static void handleErrorOnFileDownload(FBMSBufferedFileOutputStream fs, Throwable ex, File fileToSaveTo, JProgressBar jProgressBar, Socket socketToServer) {
        try {
            FBMSBufferedFileOutputStream.closeWithoutFlush(fs);
        } catch (Throwable e) {
        }
        closeSocket(socketToServer);
        finishProgressBar(jProgressBar);
        showErrorMessage(null, "downloadFile: " + fileToSaveTo.getPath(), ex);
        fileToSaveTo.delete();
    }

    /**
     * downloads only the header section of a mail without use of any session
     */
    public static byte[] downloadMailHeader(Mail mailToDownload) {
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();
        byte[] plainTextContent = null;
        try {
            socketToServer = connectAndQuery(mailToDownload, 1, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            int contentLength = 0;
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.startsWith("Content-Length:")) {
                    try {
                        contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
                    } catch (Throwable e) {
                    }
                } else {
                    if (line.isEmpty()) {
                        plainTextContent = FBMSBufferedSocketInputStreamReader.receive(contentLength, fbmsBSR);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            closeSocket(socketToServer);
            showErrorMessage(null, "downloadMailHeader: " + Mail.getSubject(mailToDownload), ex);
            return null;
        }
        closeSocket(socketToServer);
        return plainTextContent;
    }

    /**
     * downloads the plain content of a mail without use of any session
     */
    public static byte[] downloadMailPlain(Mail mailToDownload) {
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();
        byte[] plainTextContent = null;
        try {
            socketToServer = connectAndQuery(mailToDownload, 0, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            int contentLength = 0;
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.startsWith("Content-Length:")) {
                    try {
                        contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
                    } catch (Throwable e) {
                    }
                } else {
                    if (line.isEmpty()) {
                        plainTextContent = FBMSBufferedSocketInputStreamReader.receive(contentLength, fbmsBSR);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            closeSocket(socketToServer);
            showErrorMessage(null, "downloadMailPlain: " + Mail.getSubject(mailToDownload), ex);
            return null;
        }
        closeSocket(socketToServer);
        return plainTextContent;
    }

    /**
     * download a mail and saves it to a temporally file
     */
    public static File downloadMailAndSaveToFile(boolean setBuffer, Mail mailToDownload) {
        final File mailFile = getTempMailFile();
        FBMSBufferedFileOutputStream fbmsFS = null;
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();
        final JProgressBar jProgressBar = WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm);
        try {
            fbmsFS = FBMSBufferedFileOutputStream.construct(new FileOutputStream(mailFile), Mail.getFileSizeInBytes(mailToDownload));
            socketToServer = connectAndQuery(mailToDownload, 2, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.isEmpty()) {
                    FBMSBufferedSocketInputStreamReader.receiveAndSetProgressBar(fbmsFS, Mail.getFileSizeInBytes(mailToDownload), jProgressBar, fbmsBSR);
                    break;
                }
            }
        } catch (Throwable ex) {
            handleErrorOnMailDownload(fbmsFS, ex, mailToDownload, mailFile, socketToServer);
            return null;
        }
        try {
            FBMSBufferedFileOutputStream.close(fbmsFS);
        } catch (Throwable e) {
        }
        if (setBuffer) {
            final byte[] buffer = FBMSBufferedFileOutputStream.getBuffer(fbmsFS);
            if (buffer.length == Mail.getFileSizeInBytes(mailToDownload)) {
                Mail.setMailContentBuffer(buffer, mailToDownload);
            }
        }
        closeSocket(socketToServer);
        finishProgressBar(jProgressBar);
        return mailFile;
    }

    private static void handleErrorOnMailDownload(FBMSBufferedFileOutputStream fs, Throwable ex, Mail mailToDownload, File fileToWriteMailContentTo, Socket socketToServer) {
        try {
            FBMSBufferedFileOutputStream.closeWithoutFlush(fs);
        } catch (Throwable e) {
        }
        closeSocket(socketToServer);
        finishProgressBar(WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm));
        showErrorMessage(null, "downloadMailAndSaveToFile: " + Mail.getSubject(mailToDownload), ex);
        fileToWriteMailContentTo.delete();
    }

    public static SSLSocket negotiateTLS(Socket socket) throws Throwable {
        final SSLSocket sslSocket = (SSLSocket) (socketFactory.createSocket(socket, null, true));
        sslSocket.setUseClientMode(true);
        sslSocket.startHandshake();
        return sslSocket;
    }

    public static void closeSocket(Socket socketToClose) {
        try {
            socketToClose.getInputStream().close();
        } catch (Throwable e) {
        }
        try {
            socketToClose.getOutputStream().close();
        } catch (Throwable e) {
        }
        try {
            socketToClose.close();
        } catch (Throwable e) {
        }
    }

    public static Mail getMail(int rowIndex, JTable table) {
        try {
            final DefaultTableModel dtm = (DefaultTableModel) table.getModel();
            if (rowIndex >= dtm.getRowCount() || rowIndex < 0) {
                return null;
            }
            return (Mail) dtm.getValueAt(table.convertRowIndexToModel(rowIndex), 5);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * set the wasForwarded value of a Mail
     * @param mail mail to set the property
     */
    public static void setWasForwarded(Mail mail, JTable jTableMails, Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasForwardedRequestParameters xmlns:ns2=\"http://FB-MailService/setWasForwarded\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(Mail.getParentFolder(mail))).append("</folderID><mailID>").append(Mail.getMailID(mail)).append("</mailID>");
            sb.append("</ns2:setWasForwardedRequestParameters></S:Body></S:Envelope>");
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasForwardedService", session, sb);
            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            boolean set = false;
            String line;
            while (iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        set = Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setWasForwardedResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            if (set) {
                Mail.setWasForwarded(mail);
                jTableMails.repaint();
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setWasForwarded", ex);
        }
    }
}
