package webserviceclient;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

public class CreateMailForm extends JFrame{

	private Session currentSession;
	
	private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);

	private void jTextAreaCCComponentResized(ComponentEvent evt){
		int lineCount = (jTextAreaCC.getHeight() - this.ccTextAreaTopBottomMarginsAndInsets) / this.initialCCTextAreaHeight;
		if(lineCount <= 3){
			Dimension dim = new Dimension(jScrollPaneCC.getWidth(), this.initialCCScrollPaneHeight + this.initialCCTextAreaHeight * (lineCount - 1));
			int heightDiff = dim.height - jScrollPaneCC.getHeight();
			jScrollPaneCC.setPreferredSize(dim);
			jScrollPaneCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}else{
			Dimension dim = new Dimension(jScrollPaneCC.getWidth(), this.initialCCScrollPaneHeight + this.initialCCTextAreaHeight * 2);
			int heightDiff = dim.height - jScrollPaneCC.getHeight();
			jScrollPaneCC.setPreferredSize(dim);
			jScrollPaneCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}
	}

	private void jTextAreaBCCComponentResized(ComponentEvent evt){
		int lineCount = (jTextAreaBCC.getHeight() - this.bccTextAreaTopBottomMarginsAndInsets) / this.initialBCCTextAreaHeight;
		if(lineCount <= 3){
			Dimension dim = new Dimension(jScrollPaneBCC.getWidth(), this.initialBCCScrollPaneHeight + this.initialBCCTextAreaHeight * (lineCount - 1));
			int heightDiff;
			if(jScrollPaneBCC.getHeight() == 0){
				heightDiff = 0;
			}else{
				heightDiff = dim.height - jScrollPaneBCC.getHeight();
			}
			jScrollPaneBCC.setPreferredSize(dim);
			jScrollPaneBCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}else{
			Dimension dim = new Dimension(jScrollPaneBCC.getWidth(), this.initialBCCScrollPaneHeight + this.initialBCCTextAreaHeight * 2);
			int heightDiff = dim.height - jScrollPaneBCC.getHeight();
			jScrollPaneBCC.setPreferredSize(dim);
			jScrollPaneBCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}
	}

	private static void checkCanCutOrCopyOrInsertHyperlink(CreateMailForm cmf){
		String selectedText = cmf.jTextPaneEditor.getSelectedText();
		if(selectedText != null && selectedText.isEmpty() == false){
			cmf.canCutOrCopy = true;
			cmf.jButtonCut.setEnabled(true);
			cmf.jButtonCopy.setEnabled(true);
			cmf.jButtonInsertHyperlink.setEnabled(true);
			cmf.jMenuItemCut.setEnabled(true);
			cmf.jMenuItemCopy.setEnabled(true);
		}else{
			cmf.canCutOrCopy = false;
			cmf.jButtonCut.setEnabled(false);
			cmf.jButtonCopy.setEnabled(false);
			cmf.jButtonInsertHyperlink.setEnabled(false);
			cmf.jMenuItemCut.setEnabled(false);
			cmf.jMenuItemCopy.setEnabled(false);
		}
	}

	private static HashSet<MailAddress> getAddresses(String addresses, CreateMailForm cmf){
		ArrayList<String> tmp = GeneralHelper.nonRegexSplit(addresses, ";");
		HashSet<MailAddress> mailAddressesToSendTo = new HashSet<MailAddress>();
		for(String element : tmp){
			element = element.trim();
			if(cmf.addressBook != null && cmf.addressBook.toString().equals(element)){
				HashMap<String, AddressData> allAddressData = AddressBook.getAllAddressData(cmf.addressBook);
				synchronized(cmf.addressBook){
					for(AddressData data : allAddressData.values()){
						MailAddress mailAddress = MailAddress.construct(AddressData.getMailAddress(data));
						if(MailAddress.isEmpty(mailAddress) == false){
							mailAddressesToSendTo.add(mailAddress);
						}
					}
				}
			}else if(cmf.addressGroups != null && cmf.addressBook != null && cmf.addressGroups.get(element) != null){
				AddressGroup group = cmf.addressGroups.get(element);
				HashSet<String> guidsInGroup = AddressGroup.getGUIDs(group);
				synchronized(guidsInGroup){
					for(String guid : guidsInGroup){
						AddressData data = AddressBook.getAddressDataByGUID(guid, cmf.addressBook);
						if(data != null){
							MailAddress mailAddress = MailAddress.construct(AddressData.getMailAddress(data));
							if(MailAddress.isEmpty(mailAddress) == false){
								mailAddressesToSendTo.add(mailAddress);
							}
						}
					}
				}
			}else{
				String mailAddressStr = GeneralHelper.getMailAdFromLine(element);
				if(mailAddressStr.isEmpty() == false){
					MailAddress mailAddress = MailAddress.construct(mailAddressStr);
					if(MailAddress.isEmpty(mailAddress) == false){
						if(element.length() > mailAddressStr.length() + 2){
							MailAddress.createASCIILabelWithASCIIAddress(element, cmf.sb, mailAddress);
						}
						mailAddressesToSendTo.add(mailAddress);
					}
				}
			}
		}
		return mailAddressesToSendTo;
	}

	private static HashMap<String, File> checkTagsAndAppendHTMLPart(FBMSStringBuilder fbmsSB, CreateMailForm cmf){
		HashMap<String, File> cidFileMapping = new HashMap<String, File>();
		cmf.jTextPaneEditor.getDocument().putProperty("__EndOfLine__", "\r\n");
		String htmlText = cmf.jTextPaneEditor.getText();
		File currentFile = null;
		int hTextLen = htmlText.length();
		for(int i = 0; i < hTextLen; i++){
			char c = htmlText.charAt(i);
			if(c == '<'){
				String tmp;
				int index = htmlText.indexOf(">", i + 1);
				if(index < 0){
					tmp = htmlText.substring(i);
				}else{
					tmp = htmlText.substring(i, index + 1);
				}
				String tagToLower = tmp.toLowerCase();
				if(tagToLower.startsWith("<font")){
					index = tmp.indexOf("size=", 5);
					if(index < 0){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					index = tmp.indexOf('"', index + "size=".length());
					if(index < 0){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					index = index + 1;
					int stopIndex = tmp.indexOf('"', index);
					if(stopIndex < index){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					String sizeSpec = tmp.substring(index, stopIndex);
					try{
						if(sizeSpec.endsWith("pt")){
							float fontSizeInPoints = Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("px")){
							float fontSizeInPoints = 0.75f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("mm")){
							float fontSizeInPoints = 2.83464f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("cm")){
							float fontSizeInPoints = 28.3464f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("pc")){// 12pts
							float fontSizeInPoints = 12.0f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("in")){
							float fontSizeInPoints = 72.0f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else{
							fbmsSB.append(tmp);
							i = i + tmp.length() - 1;
							continue;
						}
					}catch(Throwable ex){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					i = i + stopIndex;
				}else if((index = tagToLower.indexOf("src")) > 0){
					index = tmp.indexOf('"', index);
					index = index + 1;
					int stopIndex = tmp.indexOf('"', index);
					if(stopIndex < index){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					String src = tmp.substring(index, stopIndex);
					if(GeneralHelper.startsWithIgnoreCase(src, "file:")){
						try{
							currentFile = new File(src.substring(8));
						}catch(Throwable ex){
							fbmsSB.append(tmp);
							i = i + tmp.length() - 1;
							continue;
						}
						String currentFileGUID = GeneralHelper.getNewGUID();
						fbmsSB.append(tmp.substring(0, index)).append("cid:").append(currentFileGUID).append("\"");
						cidFileMapping.put(currentFileGUID, currentFile);
						i = i + stopIndex;
						continue;
					}else{
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
				}else{
					fbmsSB.append(tmp);
					i = i + tmp.length() - 1;
				}
			}else if(c == '\t'){
				fbmsSB.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			}else{
				fbmsSB.append(c);
			}
		}
		return cidFileMapping;
	}

	private static boolean appendImageFiles(String boundary,
											HashMap<String, File> cidFileMapping,
											FBMSStringBuilder fbmsSB,
											CreateMailForm cmf){
		fbmsSB.appendCRLF();
		for(Map.Entry<String, File> entry : cidFileMapping.entrySet()){
			File fileToAppend = entry.getValue();
			String name = GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessary(fileToAppend.getName(), '\t', cmf.sb);
			fbmsSB.append("--").appendWithCRLF(boundary);
			fbmsSB.append("Content-Type: ").append(GeneralHelper.getMimeType(fileToAppend)).append(";\r\n\tname=\"").append(name).appendWithCRLF("\"");
			fbmsSB.appendWithCRLF("Content-Transfer-Encoding: base64");
			fbmsSB.append("Content-ID: ").appendWithCRLF(entry.getKey()).appendCRLF();
			if(GeneralHelper.attachFile(fbmsSB, fileToAppend) == false){
				return false;
			}
		}
		fbmsSB.appendCRLF().append("--").append(boundary).appendWithCRLF("--");
		return true;
	}

	private static boolean appendMultipartRelated(String boundary,
												  FBMSStringBuilder htmlText,
												  HashMap<String, File> cidFileMapping,
												  FBMSStringBuilder fbmsSB,
												  CreateMailForm cmf){
		String multipartAlternativeBoundary = GeneralHelper.getNewGUID();
		fbmsSB.append("--").appendWithCRLF(boundary);
		fbmsSB.appendWithCRLF("Content-Type: multipart/alternative;");
		fbmsSB.append("\tboundary=\"").append(multipartAlternativeBoundary).appendWithCRLF("\"").appendCRLF();
		appendMultipartAlternative(multipartAlternativeBoundary,
								   htmlText,
								   fbmsSB,
								   cmf);
		return appendImageFiles(boundary,
							    cidFileMapping,
							    fbmsSB,
							    cmf);
	}

	private static void appendMultipartAlternative(String boundary,
												   FBMSStringBuilder htmlText,
												   FBMSStringBuilder fbmsSB,
												   CreateMailForm cmf){
		fbmsSB.append("--").appendWithCRLF(boundary);
		fbmsSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
		fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
		fbmsSB.appendWithCRLFAfter78Chars(GeneralHelper.getPlainTextWithoutCRLFDotCRLF(cmf.jTextPaneEditor.getText(), cmf.sb)).appendCRLF().appendCRLF();
		fbmsSB.append("--").appendWithCRLF(boundary);
		fbmsSB.appendWithCRLF("Content-Type: text/html; charset=\"utf-8\"");
		fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
		FBMSStringBuilder.copy(htmlText, fbmsSB);
		fbmsSB.appendCRLF().append("--").append(boundary).appendWithCRLF("--");
	}

	private static boolean appendAttachments(String boundary,
											 DefaultListModel dlm,
											 FBMSStringBuilder fbmsSB,
											 CreateMailForm cmf){
		for(int i = 0; i < dlm.getSize(); i++){
			MailPart attachment = (MailPart)dlm.get(i);
			String nameFileName = GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessary(MailPart.getFileName(attachment).replace('"', '\''), '\t', cmf.sb);
			fbmsSB.append("--").appendWithCRLF(boundary);
			fbmsSB.append("Content-Type: ").append(MailPart.getContentType(attachment)).append(";\r\n\tname=\"").append(nameFileName).appendWithCRLF("\"");
			fbmsSB.appendWithCRLF("Content-Transfer-Encoding: base64");
			fbmsSB.append("Content-Disposition: attachment;\r\n\tfilename=\"").append(nameFileName).appendWithCRLF("\"").appendCRLF();
			if(GeneralHelper.attachFile(fbmsSB, MailPart.getFile(attachment)) == false){
				return false;
			}
		}
		fbmsSB.append("--").append(boundary).appendWithCRLF("--");
		return true;
	}

	private static void appendRecipients(HashSet<MailAddress> mailAddresses,
										 FBMSStringBuilder fbmsSB,
										 CreateMailForm cmf){
		for(Iterator<MailAddress> iterator = mailAddresses.iterator(); iterator.hasNext();){
			MailAddress mailAddress = iterator.next();
			String labelWithASCIIAddress = MailAddress.getASCIILabelWithASCIIAddress(mailAddress);
			if(labelWithASCIIAddress.isEmpty() == false){
				fbmsSB.append(labelWithASCIIAddress);
				if(iterator.hasNext()){
					fbmsSB.append(",\r\n\t");
				}
			}else{
				ArrayList<AddressData> possibleSenders = AddressBook.getAddressData(mailAddress, cmf.addressBook);
				if(possibleSenders != null && possibleSenders.isEmpty() == false){
					AddressData data = possibleSenders.get(0);
					cmf.sb.setLength(0);
					cmf.sb.append(AddressData.getFirstName(data)).append(" ").append(AddressData.getLastName(data));
					if(cmf.sb.length() > 1){
						GeneralHelper.convertToQuotedPrintableUTF8MailAddressStringIfNecessaryAndAppend(cmf.sb.toString().trim(), '\t', fbmsSB);
						fbmsSB.append(" ");
					}
				}
				fbmsSB.append("<").append(MailAddress.getAsciiAddress(mailAddress)).append(">");
				if(iterator.hasNext()){
					fbmsSB.append(",\r\n\t");
				}
			}
		}
	}

	private static void updateAvailableAddressGroups(CreateMailForm cmf){
		if(cmf.addressBook != null){
			HashMap<String, AddressGroup> availableAdressGroups = new HashMap<String, AddressGroup>();
			int childCount = cmf.addressBook.getChildCount();
			for(int childIndex = 0; childIndex < childCount; childIndex++){
				AddressGroup group = (AddressGroup)cmf.addressBook.getChildAt(childIndex);
				availableAdressGroups.put(group.toString(), group);
			}
			cmf.addressGroups = availableAdressGroups;
		}
	}

	private static void updateAvailableAddressData(CreateMailForm cmf){
		updateAvailableAddressGroups(cmf);
	}

	private static void handleNoRecipientsSpecified(CreateMailForm cmf){
		JOptionPane.showMessageDialog ( cmf,
			    					    GeneralHelper.getFormatedText(
			    					    	GeneralHelper.getTextInLanguage(
			    					    		Session.getIDTextMapping(
			    					    			cmf.currentSession
			    					    		),
			    					    		308,
			    					    		null
			    					    	)
			    					    ),
			    					    GeneralHelper.getTextInLanguage(
			    					    	Session.getIDTextMapping(
				    					    	cmf.currentSession
			    					    	),
			    					    	270,
			    					    	null
			    					    ),
			    					    JOptionPane.INFORMATION_MESSAGE);
	}

	private AddressBook addressBook = null;

	private HashMap<String, AddressGroup> addressGroups = null;

	private boolean canCutOrCopy = false;

	private int ccTextAreaTopBottomMarginsAndInsets;
	private int initialCCTextAreaHeight;
	private int initialCCScrollPaneHeight;
	private int bccTextAreaTopBottomMarginsAndInsets;
	private int initialBCCTextAreaHeight;
	private int initialBCCScrollPaneHeight;

	private static final int[] sizeMapDefaults = { 8, 10, 12, 14, 18, 24, 36 };

	private JButton jButtonCopy;
	private JButton jButtonCut;
	private JButton jButtonInsertHyperlink;
	private JMenuItem jMenuItemCopy;
	private JMenuItem jMenuItemCut;
	private JPanel jPanelMailHeader;
	private JScrollPane jScrollPaneBCC;
	private JScrollPane jScrollPaneCC;
	private JTextArea jTextAreaBCC;
	private JTextArea jTextAreaCC;
	private JTextPane jTextPaneEditor;
}
