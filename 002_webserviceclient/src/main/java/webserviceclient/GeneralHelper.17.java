package webserviceclient;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

public class GeneralHelper
{
	final static public String pathSeparator = System.getProperty( "file.separator" );//"\\" for windows, "/" for linux
	public static File currentDirectory;
	public static int tmpDirPathWithPathSeparatorLength;
	
	private static final FBMSStringBuilder pathBuildingSB;
	
	public static void handleOpenFileWithEditor( final File originalFile, final Session session )
	{
		final int answer = JOptionPane.showConfirmDialog( null, getFormatedText( getTextInLanguage(null, 592, new Object[] { originalFile.getName() }) ), getTextInLanguage(null, 593, null), JOptionPane.YES_NO_OPTION );
		if( answer == JOptionPane.NO_OPTION )
			return;
		
		try
		{
			synchronized( pathBuildingSB ) {
				pathBuildingSB.setLength( tmpDirPathWithPathSeparatorLength );
				pathBuildingSB.append( getNewGUID() );
				
				final File folder = new File( pathBuildingSB.toString() );
				folder.mkdirs();
				folder.deleteOnExit();
				
				pathBuildingSB.append( pathSeparator ).append( originalFile.getName() ).append( ".txt" );
				final File txtFile = new File( pathBuildingSB.toString() );
				txtFile.deleteOnExit();
				
				copyFile( originalFile, txtFile );
				Desktop.getDesktop().edit( txtFile );
			}
		} catch( Throwable ex ) {
			showErrorMessage( session, "handleOpenFileWithEditor", ex );
		}
	}
	
	public static void saveFileAs( final FileInfo fileToSave, final Component parent )
	{
		File outputFile;
		final int result;
		
		String suffix = getFileNameSuffixWithDot( FileInfo.getFileName( fileToSave ) ).toLowerCase();
		if( suffix.isEmpty() ) //fall back to the suffix of the locally stored file
			suffix = getFileNameSuffixWithDot( FileInfo.getLocalFile( fileToSave ).getPath() ).toLowerCase();
		final String finalSuffix = suffix;
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( finalSuffix ) )
					outputFile = new File( outputFile.getPath() + finalSuffix );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !finalSuffix.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( finalSuffix ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return finalSuffix;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		FBMSStringBuilder sb = FBMSStringBuilder.construct( 150 );
		sb.append( currentDirectory ).append( pathSeparator );
		appendFileNameConformString( FileInfo.getFileName( fileToSave ), sb );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return;
		
		currentDirectory = fc.getCurrentDirectory();
		outputFile = fc.getSelectedFile();
		
		copyFile( FileInfo.getLocalFile( fileToSave ), outputFile );
	}
	
	public static void saveFileAs( final File fileToSave, final Component parent )
	{
		File outputFile;
		final int result;
		
		final String suffix = getFileNameSuffixWithDot( fileToSave.getPath() ).toLowerCase();
		final String finalSuffix = suffix;
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( finalSuffix ) )
					outputFile = new File( outputFile.getPath() + finalSuffix );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !finalSuffix.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( finalSuffix ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return finalSuffix;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		
		FBMSStringBuilder sb = FBMSStringBuilder.construct( 150 );
		sb.append( currentDirectory ).append( pathSeparator ).append( fileToSave.getName() );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return;
		
		currentDirectory = fc.getCurrentDirectory();
		outputFile = fc.getSelectedFile();
		
		copyFile( fileToSave, outputFile );
	}
	
	public static void saveAttachment( final MailPart mailPart, final Component parent )
	{
		File outputFile = null;
		final int result;
		
		String suffix = getFileNameSuffixWithDot( MailPart.getFileName( mailPart ) ).toLowerCase();
		if( suffix.isEmpty() ) //fall back to the suffix of the locally stored file
			suffix = getFileNameSuffixWithDot( MailPart.getFile( mailPart ).getPath() ).toLowerCase();
		final String finalSuffix = suffix;
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( finalSuffix ) )
					outputFile = new File( outputFile.getPath() + finalSuffix );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !finalSuffix.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( finalSuffix ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return finalSuffix;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		FBMSStringBuilder sb = FBMSStringBuilder.construct( 150 );
		sb.append( currentDirectory ).append( pathSeparator );
		appendFileNameConformString( MailPart.getFileName( mailPart ), sb );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return;
		
		currentDirectory = fc.getCurrentDirectory();
		outputFile = fc.getSelectedFile();
		
		copyFile( MailPart.getFile( mailPart ), outputFile );
	}
	
	public static boolean copyFile( final File inputFile, final File outputFile )//return true if file is copied successfully
	{
		boolean successful = false;
		FileInputStream fsIn = null;
		FileOutputStream fsOut = null;
		
		try
		{
			fsIn = new FileInputStream( inputFile );
    		fsOut = new FileOutputStream( outputFile );
    		
    		copyFromFileStreamToStream( fsIn, fsOut );
			successful = true;
		}
		catch( final Throwable ex )
		{
			showErrorMessage( null, "copyFile: "+outputFile.getPath(), ex );
		}
		
		try
		{
			fsIn.close();
		}
		catch( final Throwable e )
		{
		}
		try
		{
			fsOut.close();
		}
		catch( final Throwable e )
		{
		}
		
		return successful;
	}
	
	private static File getFileToSaveTo( String fileName, final Component parent, FBMSStringBuilder sb )
	{
		final int result;
		File outputFile;
		
		final String suffixToLower = getFileNameSuffixWithDot( fileName ).toLowerCase();
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( suffixToLower ) )
					outputFile = new File( outputFile.getPath() + suffixToLower );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !suffixToLower.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( suffixToLower ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return suffixToLower;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		
		int index = fileName.lastIndexOf( '/' );
		++index;
		sb.setLength( 0 );
		sb.append( currentDirectory ).append( pathSeparator );
		appendFileNameConformString( fileName.substring( index ), sb );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return null;
		
		currentDirectory = fc.getCurrentDirectory();
		return fc.getSelectedFile();
	}
	
	public static void saveURL( final URL urlToSave, final Component parent )
	{
		FBMSBufferedFileOutputStream fbmsFS = null;
		URLConnection urlConnection = null;
		InputStream is = null;
		
		File fileToSave = null;
		try
		{
			urlConnection = urlToSave.openConnection();
			urlConnection.setRequestProperty( "User-Agent", "FB-MailService WebServiceClient 2020" );
			
			final String headerFieldLocation = urlConnection.getHeaderField( "Location" );
			if( headerFieldLocation != null )
			{
				saveURL( new URL( headerFieldLocation ), parent );
				return;
			}
			
			final String contentDisposition = urlConnection.getHeaderField( "Content-Disposition" );
			final FBMSStringBuilder sb = FBMSStringBuilder.construct();
			final String suffix = getSuffixByMimeType( urlConnection.getContentType() );
			String fileName;
			if( contentDisposition != null ) {
				fileName = getFileNameFromContentDispositionLine(contentDisposition, sb);
			}
			else
			{
				fileName = urlToSave.getFile();
			}
			if( !fileName.toLowerCase().endsWith( suffix.toLowerCase() ) )
			{
				sb.append( fileName ).append( '.' ).append( suffix );
				fileName = sb.toString();
			}
			
			fileToSave = getFileToSaveTo( fileName, parent, sb );
			if( fileToSave == null )
				return;
			
			final int contentLength = urlConnection.getContentLength();
			if( contentLength <= 0 ) {
				fbmsFS = FBMSBufferedFileOutputStream.construct( new FileOutputStream( fileToSave ), 8192 );
			}
			else {
				fbmsFS = FBMSBufferedFileOutputStream.construct( new FileOutputStream( fileToSave ), contentLength );
			}
    		is = urlConnection.getInputStream();
			
    		final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct( is, 8192L );
    		
    		FBMSBufferedSocketInputStreamReader.receive( fbmsFS, contentLength, fbmsBSR );
		}
		catch( Throwable ex )
		{
			showErrorMessage( null, "saveURL: "+urlToSave.toString(), ex );
		}
		
		try
		{
			FBMSBufferedFileOutputStream.close( fbmsFS );
		}
		catch( final Throwable e )
		{
			
		}
		try
		{
			is.close();
		}
		catch( final Throwable t )
		{
			
		}
	}
	
	/*
	"Content-Disposition: attachment;filename=example.docx" -> example.docx
	*/
	public static String getFileNameFromContentDispositionLine(String line, FBMSStringBuilder sb) {
		if( line.isEmpty() ) {
			return "";
		}
			
		line = MailPart.getFileName(line);
		if( line.isEmpty() ) {
			return "";
		}
		
		String fileName = decodeString(line.replace("?= =?", "?==?"), true, false, sb);
		if( fileName.length() == line.length() ) {
			fileName = parseFileName(line, sb);
		}
		
		return fileName;
	}
	
	public static MailServiceAccount getAccount( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (MailServiceAccount)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 0 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static FileInfo getFile( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (FileInfo)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 3 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static FileSystemFile getFileSystemFile( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (FileSystemFile)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 3 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static CalendarEntry getCalendarEntry( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (CalendarEntry)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 10 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static AddressData getAddressData( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (AddressData)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 27 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}

	public static Object convertToModelAndGetValueAt( final int viewRowIndex, final int viewColumnIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			if( viewColumnIndex >= dtm.getColumnCount() || viewColumnIndex < 0 )
				return null;
			return dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), viewColumnIndex );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static void convertToModelAndSetValueAt( final Object valueToSet, final int viewRowIndex, final int viewColumnIndex, final JTable table )
	{
		final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
		if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
			return;
		if( viewColumnIndex >= dtm.getColumnCount() || viewColumnIndex < 0 )
			return;
		dtm.setValueAt( valueToSet, table.convertRowIndexToModel( viewRowIndex ), viewColumnIndex );
	}
	
	private static void addNewAddressDataToAddressBook( final String newMailAddressToLower, final AddressBook addressBook, final Session session )
	{
		final AddressData newData = AddressData.construct( newMailAddressToLower );
		if( addAddressData( newData, session ) )
		{
			AddressBook.addAddressData( newData, addressBook );
		}
	}
	
	public static boolean addAddressesToAddressBook( String selectedText, final Session session )
	{
		selectedText = selectedText.replace( ",", " " );
		final ArrayList<String> tmp = nonRegexSplit( selectedText, " " );
		final AddressBook addressBook = Session.getAddressBook(session);
		String currentAddressStrToLower;
		boolean added = false;
		
		for( final String rawAddress : tmp )
		{
			currentAddressStrToLower = getMailAdFromLine(rawAddress).toLowerCase();
			if( currentAddressStrToLower.isEmpty() )
				continue;
			
			if( !AddressBook.contains( currentAddressStrToLower, addressBook ) )
			{
				addNewAddressDataToAddressBook( currentAddressStrToLower, addressBook, session );
				added = true;
			}
		}
		
		return added;
	}
	
	public static boolean addAddressesOfSentMailsToAddressBook( final HashSet<MailAddress> addresses, final Session session )
	{
		final AddressBook addressBook = Session.getAddressBook(session);
		String currentAddressStrToLower;
		boolean added = false;
		
		for( final MailAddress address : addresses )
		{
			currentAddressStrToLower = MailAddress.getUmlautAddress(address);
			if( !AddressBook.contains( currentAddressStrToLower, addressBook ) )
			{
				AddressBook.addAddressData( AddressData.construct( currentAddressStrToLower ), addressBook );
				added = true;
			}
		}
		
		return added;
	}
	
	public static void addAddressesToBlacklist( String selectedText, final Session session )
	{
		selectedText = selectedText.replace( ",", " " );
		final ArrayList<String> tmp = nonRegexSplit( selectedText, " " );
		final HashSet<String> blacklist = Session.getBlacklist(session);
		if( blacklist == null )
			return;
		String currentAddressStrToLower;
		
		for( final String rawAddress : tmp )
		{
			currentAddressStrToLower = getMailAdFromLine(rawAddress).toLowerCase();
			if( currentAddressStrToLower.isEmpty() )
				continue;
			
			if( !blacklist.contains( currentAddressStrToLower ) ) {
				try {
					if( addAddressToBlacklist(currentAddressStrToLower, session) ) {
						blacklist.add(currentAddressStrToLower);
					}
				} catch(Throwable ex) {
					showErrorMessage( session, "addMailAddressToBlacklist", ex );
				}
			}
		}
	}
	
	public static void addAddressesToWhitelist( String selectedText, final Session session )
	{
		selectedText = selectedText.replace( ",", " " );
		final ArrayList<String> tmp = nonRegexSplit( selectedText, " " );
		final HashSet<String> whitelist = Session.getWhitelist(session);
		if( whitelist == null )
			return;
		String currentAddressStrToLower;
		
		for( final String rawAddress : tmp )
		{
			currentAddressStrToLower = getMailAdFromLine(rawAddress).toLowerCase();
			if( currentAddressStrToLower.isEmpty() )
				continue;
			
			if( !whitelist.contains( currentAddressStrToLower ) ) {
				try {
					if( addAddressToWhitelist(currentAddressStrToLower, session) ) {
						whitelist.add(currentAddressStrToLower);
					}
				} catch(Throwable ex) {
					showErrorMessage( session, "addMailAddressToWhitelist", ex );
				}
			}
		}
	}

}
