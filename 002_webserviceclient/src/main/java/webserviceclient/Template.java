package webserviceclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * <b>Template</b><br>
 * A mail template; also the menu entry to choose it (toString() = template name).
 */
@SuppressWarnings("serial")
public class Template extends JCheckBoxMenuItem
{
	/** Form whose template menu was opened last. */
	public static ViewMailForm callingForm = null;
	/** Mode of the template menu: new mail. */
	public static boolean newMail = false;
	/** Mode of the template menu: reply. */
	public static boolean reply = false;
	/** Mode of the template menu: reply to all. */
	public static boolean replyAll = false;

	/** Name of the template. */
	private String templateName = "";
	private boolean isHTML = false;
	private int caretPosition = 0;
	/** true: the whole replied or forwarded mail is quoted. */
	private boolean fullQuote = false;
	/** Content of the template (plain text or HTML). */
	private String content = "";
	/** Content, UTF-8 and Base64 encoded (as sent to and from the server). */
	private String contentBase64Encoded = "";

	/**
	 * Constructs a template from the values of a SOAP template element.
	 * @param contentBase64Encoded The content, UTF-8 and Base64 encoded.
	 * @return The constructed Template instance.
	 */
	public static Template construct(String templateName, boolean isHTML, int caretPosition, boolean fullQuote, String contentBase64Encoded)
	{
		Template template = constructMenuItem(templateName, isHTML, caretPosition, fullQuote);
		template.contentBase64Encoded = contentBase64Encoded;
		try
		{
			template.content = new String(GeneralHelper.decodeBase64String(contentBase64Encoded), GeneralHelper.utf8Charset);
		}
		catch (Throwable t)
		{
			template.content = "";
		}
		return template;
	}

	/**
	 * Constructs a template from its (not encoded) content.
	 * @return The constructed Template instance.
	 */
	public static Template constructWithContent(String templateName, boolean isHTML, int caretPosition, boolean fullQuote, String content)
	{
		Template template = constructMenuItem(templateName, isHTML, caretPosition, fullQuote);
		template.content = content;
		if (!content.isEmpty())
		{
			template.contentBase64Encoded = GeneralHelper.encodeToBase64String(content.getBytes(GeneralHelper.utf8Charset));
		}
		return template;
	}

	private static Template constructMenuItem(String templateName, boolean isHTML, int caretPosition, boolean fullQuote)
	{
		Template template = new Template();
		template.templateName = templateName;
		template.isHTML = isHTML;
		template.caretPosition = caretPosition;
		template.fullQuote = fullQuote;
		template.setText(templateName);
		template.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (Template.newMail)
				{
					WebServiceClientForm.handleNewMailWithTemplate((Template) e.getSource(), WebServiceClientForm.webServiceClientForm);
				}
				else if (Template.callingForm != null)
				{
					ViewMailForm.openCreateMailForm(e, Template.callingForm);
				}
			}
		});
		return template;
	}

	public static String getTemplateName(Template template) { return template.templateName; }

	public static boolean getIsHTML(Template template) { return template.isHTML; }

	public static int getCaretPosition(Template template) { return template.caretPosition; }

	public static boolean getFullQuote(Template template) { return template.fullQuote; }

	public static String getContent(Template template) { return template.content; }

	public static String getContentBase64Encoded(Template template) { return template.contentBase64Encoded; }

	/** The template name (key in Session.getTemplates). */
	@Override
	public String toString()
	{
		return this.templateName;
	}
}
