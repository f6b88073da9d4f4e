/*
 * Shows a Swing login dialog that switches between three views: a form with user name and password
 * fields, authored texts and links; a message panel for status codes such as offline or blocked;
 * and an embedded web page for online login. setStatusMessage replaces the form with a message
 * panel, and startOfflineLogin restores the form. startOnlineLogin loads a page in an inner
 * browser component, which becomes the whole content pane once navigation finishes. A
 * DialogListener set by the caller receives login, cancel, navigation error and target redirect
 * events. While the web page is in use, submitted form data is read so the hidden user name and
 * password fields hold what the user typed there.
 */
package com.beltefen.indiaes.service.login;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.gui.browser.JxBrowserCookie;
import com.beltefen.indiaes.service.gui.browser.WebBrowserComponent;
import com.beltefen.indiaes.service.interfaces.browser.HTTPRequest;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.ByteData;
import com.teamdev.jxbrowser.net.FormData;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teradyne.ds.Res;
import com.teradyne.ds.beans.IconUtilities;
import com.teradyne.ds.gradex.base.WorkUtilities;
import com.teradyne.ds.gradex.login.LoginDialogHyperlink;
import com.teradyne.ds.gradex.message.MessageModel;
import com.teradyne.ds.gradex.presentation.controls.AbstractBrowserFactoryProvider;
import com.teradyne.ds.gradex.presentation.controls.BrowserLabel;
import com.teradyne.ds.gradex.presentation.swing.SwingDeliveryUI;
import com.teradyne.ds.util.ApplicationLogger;
import com.teradyne.ds.util.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.http.cookie.Cookie;

public class RuntimeLoginDialog extends JDialog implements RuntimeLoginDialogIfc
{

  /**
   * Status codes accepted by setStatusMessage(String); each one selects a title, a text and a
   * button setup in its switch, and any other code falls through to the generic message with the
   * code appended.
   */
  public static final String OFFLINE_STATUS = "OFFLINE";
  public static final String PREPARING_STATUS = "PREPARING";
  public static final String USERBLOCKED_STATUS = "USERBLOCKED";
  public static final String NORIGHTS_STATUS = "NORIGHTS";
  public static final String NORIGHTS_STATUS_WARNING = "NORIGHTS_WARNING";
  public static final String EXTERNAL_LOGIN = "EXTERNAL_LOGIN";
  public static final String MISSING_ENTITLEMENTS = "MISSING_ENTITLEMENTS";

  /**
   * Resource table id used in every Res.get call here; the RES_ constants below are entry numbers
   * within that table.
   */
  private static final int CLSID = 6858;
  private static final int RES_DIALOG_TITLE = 0;
  private static final int RES_USERNAME = 1;
  private static final int RES_PASSWORD = 2;
  private static final int RES_COMMUNICATION = 4;
  private static final int RES_LOGIN_BTN = 5;
  private static final int RES_CANCEL_BTN = 6;
  private static final int RES_OK_BTN = 8;
  private static final int RES_INFO_TITLE_U = 9;
  private static final int RES_INFO_TEXT_U = 10;
  private static final int RES_INFO_LOGIN_SUCCESS = 12;

  private static final int RES_INFO_TITLE_OFFLINE = 31;
  private static final int RES_INFO_TEXT_OFFLINE = 32;
  private static final int RES_EXIT_BTN = 33;
  private static final int RES_LOGIN_FAILED = 34;
  private static final int RES_INFO_TITLE_PREPARING = 35;
  private static final int RES_INFO_TEXT_PREPARING = 36;
  private static final int RES_INFO_TITLE_USERBLOCKED = 37;
  private static final int RES_INFO_TEXT_USERBLOCKED = 38;
  private static final int RES_INFO_TITLE_NORIGHTS = 39;
  private static final int RES_INFO_TEXT_NORIGHTS = 40;
  private static final int RES_INFO_TITLE_EXTERNAL_LOGIN = 41;
  private static final int RES_INFO_TEXT_EXTERNAL_LOGIN = 42;
  private static final int RES_BTN_EXTERNAL_LOGIN = 43;
  private static final int RES_INFO_TITLE_NORIGHTS_W = 44;
  private static final int RES_INFO_TEXT_NORIGHTS_W = 45;
  private static final int RES_NORIGHTS_LINK_TITLE = 46;
  private static final int RES_INFO_TITLE_NOENTITLEMENTS = 47;
  private static final int RES_INFO_TEXT_NOENTITLEMENTS = 48;


  /**
   * Pixel width used by MESSAGE_TEMPLATE, so HTML labels wrap their text at this width instead of
   * widening the dialog.
   */
  private static final int DIALOG_LABEL_WIDTH = 300;

  private static final Color DARK_BG_COLOR = new Color(25, 42, 70);
  private static final Dimension DIALOG_DIMENSION = new Dimension(600, 524);
  private static final Border DIALOG_INNER_BORDER = BorderFactory.createEmptyBorder(0, 26, 26, 26);
  private static final Insets GBL_INSETS = new Insets(2, 10, 2, 10);

  private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(RuntimeLoginDialog.class);

  /**
   * Key prefixes under which GssMessageProvider looks up the authored texts shown above the fields
   * and the hyperlinks shown below them.
   */
  public static final String GSS_AUTH_TEXT_KEY_PREFIX = "auth.login.dialog.text";
  public static final String GSS_AUTH_LINK_KEY_PREFIX = "auth.login.dialog.link";
  private static final String GSS_USER_NORIGHTS_ICON = "auth.login.usernorights.icon";
  /**
   * Fallback relative path, resolved by File against the working directory, used when the icon
   * setting is empty.
   */
  private static final String GSS_USER_NORIGHTS_ICON_DEFAULT = "icons\\warning.gif";
  private static final String GSS_USER_NORIGHTS_URL = "auth.login.usernorights.url";
  /**
   * Wraps text in a fixed-width div; for example, formatting a long message yields a label body
   * 300 pixels wide whose text breaks onto several lines.
   */
  private static final String MESSAGE_TEMPLATE = "<html><div style=\"width:" + DIALOG_LABEL_WIDTH
      + "px;\">%s</div></html>";

  /**
   * Set at construction; decides whether the cancel button shows the cancel text or the text from
   * getExitBtnText.
   */
  private boolean isCancelAllowed;

  /**
   * Swing fields read by getUserName and getPassword; during online login they are not on screen
   * and are filled by fetchCredentials.
   */
  private JTextField userName;
  private JTextField password;
  private JButton login;
  private JButton cancel;
  private JButton okButton;

  private DialogListener listener;
  private JLabel statusMessage;

  /**
   * mainPanel holds either loginPanel or messagePanel in its center, with buttonPanel fixed at the
   * bottom; showMessagePanel and hideMessagePanel swap the center.
   */
  private JPanel mainPanel;
  private JPanel loginPanel;
  private JPanel messagePanel;
  private JPanel buttonPanel;
  /**
   * Created only by startOnlineLogin; it stays null when only the offline form is used, which is
   * why cancel and close check it.
   */
  private LoginBrowserComponent loginBrowser;
  private Window window;
  /**
   * URL prefix from startOnlineLogin; any navigation starting with it is handed to the listener.
   */
  private String targetRedirection;
  private JPanel rootPanel;
  /**
   * Form field names treated as user name or password. They must be set by setOnlineFieldNames
   * before a web form is posted, since fetchCredentials calls contains on them.
   */
  protected List<String> userNameField;
  protected List<String> passwordField;

  public RuntimeLoginDialog(Window parentWindow, boolean isCancelAllowed)
  {
    this(parentWindow, isCancelAllowed, Res.get(CLSID, RES_DIALOG_TITLE));
  }

  protected RuntimeLoginDialog(Window parentWindow, boolean isCancelAllowed, String title)
  {
    super(parentWindow, title);

    setName(title);
    window = parentWindow;
    this.isCancelAllowed = isCancelAllowed;
    setMinimumSize(DIALOG_DIMENSION);
    // The root panel is kept in a field so it can be restored after the browser has replaced the
    // content pane.
    rootPanel = getRootPanel();
    setContentPane(rootPanel);

    // The dialog starts in the preparing state: the message panel replaces the form and no button
    // is visible until a caller sets another status or starts a login.
    setStatusMessage(PREPARING_STATUS);
    setLocationRelativeTo(parentWindow);
    // Closing from the window frame is routed to onCancelButton instead of closing directly, so
    // the listener decides what happens.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent event)
      {
        onCancelButton();
      }

      @Override
      public void windowActivated(WindowEvent e)
      {
        super.windowActivated(e);
        // Each activation puts focus in the user name field and makes login the default button, so
        // Enter submits the form.
        userName.requestFocusInWindow();
        getRootPane().setDefaultButton(login);
      }
    });

  }

  /**
   * Create layout for login dialog.
   */
  private JPanel getRootPanel()
  {
    JPanel root = new JPanel(new BorderLayout());

    root.setBorder(DIALOG_INNER_BORDER);

    root.setOpaque(true);
    root.setBackground(Color.WHITE);

    // Both panels must exist before mainPanel is assembled from them.
    createLoginPanel();
    createButtonPanel();

    mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(loginPanel, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    JPanel backgroundPanel = new JPanel(new BorderLayout());
    backgroundPanel.setOpaque(true);
    backgroundPanel.setBackground(DARK_BG_COLOR);

    // GridBagLayout with default constraints centers mainPanel at its preferred size inside the
    // dark background.
    JPanel wrapper = new JPanel(new GridBagLayout());
    wrapper.setOpaque(false);
    wrapper.add(mainPanel, new GridBagConstraints());

    // Add logo at the top of the dialog
    root.add(getDaiLogo(), BorderLayout.NORTH);

    backgroundPanel.add(wrapper, BorderLayout.CENTER);
    root.add(backgroundPanel, BorderLayout.CENTER);

    return root;
  }

  private JLabel getDaiLogo()
  {
    BufferedImage daiLogo = null;

    // The logo is loaded from a resource located next to this class; the stream is closed after.
    try (InputStream logo = RuntimeLoginDialog.class.getResourceAsStream("MB.png"))
    {
      daiLogo = ImageIO.read(logo);
    }
    catch (IOException exc)
    {
      ApplicationLogger.getLogger(RuntimeLoginDialog.class).error("XENTRY.LOGINCORE.0046", "Unable to load Examplecorp logo",
          exc);
    }

    JLabel logoLabel = new JLabel(new ImageIcon(daiLogo));
    logoLabel.setBackground(Color.WHITE);
    logoLabel.setOpaque(true);
    return logoLabel;
  }

  /**
   * Create login panel.
   *
   */
  private void createLoginPanel()
  {
    loginPanel = new JPanel(new GridBagLayout());

    AbstractBrowserFactoryProvider factory = AbstractBrowserFactoryProvider.getFactory();

    // Create layout constraints for a grid
    GridBagConstraints c = new GridBagConstraints();
    // Authored texts span both columns starting at row 1; addField then narrows to one column each
    // for label and field.
    c.gridwidth = 2;
    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.HORIZONTAL;

    c.insets = GBL_INSETS;

    // Worked rows: one authored text sits in row 1 and leaves gridy at 2. addField increments
    // first, so the user name goes to row 3 and the password to row 4. Links start at row 5, and
    // with no links the status label lands in row 6.
    addAuthoredTexts(loginPanel, c);

    c.gridwidth = 1;
    userName = factory.createBrowserTextField();
    addField(loginPanel, factory.createBrowserLabel(Res.get(CLSID, RES_USERNAME)), userName, c);

    password = factory.createBrowserPasswordField();
    addField(loginPanel, factory.createBrowserLabel(Res.get(CLSID, RES_PASSWORD)), password, c);

    // Add authored Links here
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 2;

    addAuthoredLinks(loginPanel, c);

    // Add status label
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 2;

    // This label shows the communication or login failed text set by setStatusMessage(boolean).
    statusMessage = factory.createBrowserLabel();
    statusMessage.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
    loginPanel.add(statusMessage, c);
  }

  private void addAuthoredTexts(JPanel panel, GridBagConstraints c)
  {
    List<MessageModel> messages = GssMessageProvider.getInstance().getTexts(GSS_AUTH_TEXT_KEY_PREFIX);

    // An empty list still adds one blank fixed-width label and advances the row, so the layout
    // keeps a text row.
    if (messages.isEmpty())
    {
      String message = String.format(MESSAGE_TEMPLATE, "");
      panel.add(AbstractBrowserFactoryProvider.getFactory().createBrowserLabel(message), c);
      c.gridy++;
    }
    else
    {
      for (int i = 0; i < messages.size(); i++)
      {
        String message = String.format(MESSAGE_TEMPLATE, messages.get(i).getLocalisedString());
        panel.add(AbstractBrowserFactoryProvider.getFactory().createBrowserLabel(message), c);
        c.gridy++;
      }
    }
  }

  private void addAuthoredLinks(JPanel panel, GridBagConstraints c)
  {
    List<MessageModel> messages = GssMessageProvider.getInstance().getTexts(GSS_AUTH_LINK_KEY_PREFIX);

    // Only LoginDialogHyperlink entries become link buttons; other message types under the link
    // prefix are skipped and use no row.
    for (MessageModel mm : messages)
    {
      if (mm instanceof LoginDialogHyperlink)
      {
        JButton linkButton = createLinkButton(mm.getLocalisedString(), ((LoginDialogHyperlink) mm).getUrlLinkAsString());
        linkButton.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(linkButton, c);
        c.gridy++;
      }
    }
  }

  /**
   * Gets button text in case of exit. This method may be overridden in subclasses.
   */
  protected String getExitBtnText()
  {
    return Res.get(CLSID, RES_EXIT_BTN);
  }

  /**
   * Creates button panel.
   *
   */
  private void createButtonPanel()
  {
    // Only the label depends on isCancelAllowed; the action is onCancelButton either way.
    String cancelBtnText = isCancelAllowed ? Res.get(CLSID, RES_CANCEL_BTN) : getExitBtnText();

    buttonPanel = new JPanel();

    login = AbstractBrowserFactoryProvider.getFactory().createBrowserButton(Res.get(CLSID, RES_LOGIN_BTN));
    cancel = AbstractBrowserFactoryProvider.getFactory().createBrowserButton(cancelBtnText);
    okButton = AbstractBrowserFactoryProvider.getFactory().createBrowserButton(Res.get(CLSID, RES_OK_BTN));
    // The OK button is shown only on message panels that ask for it; see showMessagePanel.
    okButton.setVisible(false);

    // adding listeners
    login.addActionListener(event -> onLoginButton());
    cancel.addActionListener(event -> onCancelButton());
    okButton.addActionListener(event -> onOkButton());

    buttonPanel.add(login);
    buttonPanel.add(okButton);
    buttonPanel.add(cancel);
  }

  private void showMessagePanel(JPanel messageContainer, boolean okVisible)
  {
    // Only one message panel is kept at a time; the previous one is removed before the new one is
    // added.
    if (messagePanel != null)
    {
      mainPanel.remove(messagePanel);
    }

    // If the online browser had replaced the content pane, the root layout is restored and
    // re-centered on the parent window.
    if (getContentPane() != rootPanel)
    {
      setContentPane(rootPanel);
      pack();
      this.setLocationRelativeTo(window);
    }
    messagePanel = new JPanel(new BorderLayout());
    messagePanel.add(messageContainer, BorderLayout.CENTER);

    okButton.setVisible(okVisible);
    // Login and cancel are always hidden on a message panel, so the OK button, when shown, is the
    // only button.
    login.setVisible(false);
    cancel.setVisible(false);

    // Container.remove does nothing for a component that is not its child, so this is harmless
    // when the form is already out.
    mainPanel.remove(loginPanel);
    mainPanel.add(messagePanel, BorderLayout.CENTER);
    pack();
  }

  /**
   * Create link button that opens the given URL in the system browser.
   *
   * The button shows the given link title.
   */
  private JButton createLinkButton(String linkTitle, final String urlLink)
  {
    // The anchor only gives link styling; its href is not used, and clicks go through onLinkButton
    // with urlLink.
    JButton linkButton = AbstractBrowserFactoryProvider.getFactory().createBrowserButton("<html><a href=\"about\">"
        + linkTitle + "</a></html>");

    // Content, focus and border painting are turned off so the button looks like plain link text.
    linkButton.setContentAreaFilled(false);
    linkButton.setFocusPainted(false);
    linkButton.setBorderPainted(false);
    linkButton.addActionListener(event -> onLinkButton(urlLink));
    linkButton.setFont(SwingDeliveryUI.getStandardFont());

    return linkButton;
  }

  private void hideMessagePanel()
  {
    // Reverses showMessagePanel: the login form returns to the center, login and cancel are shown
    // and OK is hidden; callers pack afterwards.
    login.setVisible(true);
    cancel.setVisible(true);
    okButton.setVisible(false);

    mainPanel.remove(messagePanel);
    mainPanel.add(loginPanel, BorderLayout.CENTER);
  }

  private void addField(JPanel panel, JLabel label, JTextField field, GridBagConstraints cons)
  {
    // The row is incremented before adding, so each call uses the row after whatever the caller
    // placed last.
    cons.gridy++;

    cons.gridx = 0;
    // The label takes a tenth of the spare width and the field nine tenths.
    cons.weightx = 0.1;
    panel.add(label, cons);

    cons.weightx = 0.9;
    cons.gridx = 1;
    panel.add(field, cons);
  }

  private void onLoginButton()
  {
    // disable all input till communication is finished
    setEnabled(false);
    listener.onLoginButton();
  }

  private void onCancelButton()
  {
    // With no listener there is nothing to notify, but an active browser navigation is still
    // stopped.
    if (listener != null)
    {
      // disable all input till communication is finished
      setEnabled(false);
      listener.onCancelButton();
    }
    if (loginBrowser != null)
    {
      // Cancel possible active navigation process of login page
      loginBrowser.cancelNavigation();
    }
  }

  private void onLinkButton(String link)
  {
    try
    {
      // Open the link in the system browser
      Desktop.getDesktop().browse(new URI(link));
    }
    catch (IOException | URISyntaxException exc)
    {
      ApplicationLogger.getLogger(RuntimeLoginDialog.class).error("XENTRY.LOGINCORE.0086",
          "Error navigating to target link", exc);
    }
  }

  private void onOkButton()
  {
    // OK on a message panel reaches the listener as a login press; for EXTERNAL_LOGIN this button
    // carries the external login label.
    listener.onLoginButton();
  }

  @Override
  public String getUserName()
  {
    return userName.getText();
  }

  @Override
  public String getPassword()
  {
    return password.getText();
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Overrides Component.setEnabled to lock or unlock only the buttons and text fields; the
    // dialog window itself is not disabled.
    login.setEnabled(enabled);
    cancel.setEnabled(enabled);
    userName.setEditable(enabled);
    password.setEditable(enabled);
    // Enabling always shows the red login failed text and disabling shows the black communication
    // text, so to the user every unlock reads as a failed attempt.
    setStatusMessage(enabled);

    if (enabled)
    {
      // The password is cleared on every unlock; focus goes to the user name when it is empty,
      // otherwise to the password for a retry.
      password.setText("");

      if (userName.getText().isEmpty())
      {
        userName.requestFocusInWindow();
      }
      else
      {
        password.requestFocusInWindow();
      }
    }
    pack();

  }

  private void setStatusMessage(boolean enable)
  {
    if (enable)
    {
      statusMessage.setForeground(Color.RED);
      statusMessage.setText(String.format(MESSAGE_TEMPLATE, Res.get(CLSID, RES_LOGIN_FAILED)));
    }
    else
    {
      statusMessage.setText(String.format(MESSAGE_TEMPLATE, Res.get(CLSID, RES_COMMUNICATION)));
      statusMessage.setForeground(Color.BLACK);
    }
  }

  /**
   * Sets listener.
   *
   * @param aListener
   *          the listener to set
   */
  @Override
  public void setLoginDialogListener(DialogListener aListener)
  {
    listener = aListener;
  }

  @Override
  public void setStatusMessage(String messageCode)
  {
    // Reset first because EXTERNAL_LOGIN relabels the OK button, and that label would otherwise
    // stay for later codes.
    okButton.setText(Res.get(CLSID, RES_OK_BTN));

    String messageTitle;
    String messageText;
    String status;
    boolean showOkButton;

    // messageCode must not be null, because a switch on a null String throws NullPointerException.
    // Only OFFLINE fills the status line, and only PREPARING hides the OK button.
    switch (messageCode)
    {
      case USERBLOCKED_STATUS:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_USERBLOCKED);
        messageText = Res.get(CLSID, RES_INFO_TEXT_USERBLOCKED);
        status = "";
        showOkButton = true;
        break;
      case NORIGHTS_STATUS:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_NORIGHTS);
        messageText = Res.get(CLSID, RES_INFO_TEXT_NORIGHTS);
        status = "";
        showOkButton = true;
        break;
      case OFFLINE_STATUS:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_OFFLINE);
        messageText = Res.get(CLSID, RES_INFO_TEXT_OFFLINE);
        status = Res.get(CLSID, RES_INFO_LOGIN_SUCCESS);
        showOkButton = true;
        break;
      case PREPARING_STATUS:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_PREPARING);
        messageText = Res.get(CLSID, RES_INFO_TEXT_PREPARING);
        status = "";
        showOkButton = false;
        break;
      case EXTERNAL_LOGIN:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_EXTERNAL_LOGIN);
        messageText = Res.get(CLSID, RES_INFO_TEXT_EXTERNAL_LOGIN);
        status = "";
        okButton.setText(Res.get(CLSID, RES_BTN_EXTERNAL_LOGIN));
        showOkButton = true;
        break;
      case NORIGHTS_STATUS_WARNING:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_NORIGHTS_W);
        messageText = Res.get(CLSID, RES_INFO_TEXT_NORIGHTS_W);
        status = "";
        showOkButton = true;
        break;
      case MISSING_ENTITLEMENTS:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_NOENTITLEMENTS);
        messageText = Res.get(CLSID, RES_INFO_TEXT_NOENTITLEMENTS);
        status = "";
        showOkButton = true;
        break;
      default:
        messageTitle = Res.get(CLSID, RES_INFO_TITLE_U);
        // Unknown codes use the generic text with the raw code appended; a code X1, for example,
        // is shown as the generic text followed by X1.
        messageText = Res.get(CLSID, RES_INFO_TEXT_U) + messageCode;
        status = "";
        showOkButton = true;
    }

    String logMessage = messageTitle + " - " + messageText;
    ApplicationLogger.getLogger(RuntimeLoginDialog.class).info("XENTRY.LOGINCORE.0078", logMessage);

    // Swing components must be changed on the event dispatch thread. Off that thread the panel is
    // built and shown later via invokeLater, so this method can return before the view changes.
    if (SwingUtilities.isEventDispatchThread())
    {
      showMessagePanel(createMessageContainer(messageCode, messageTitle, messageText, status), showOkButton);
    }
    else
    {
      SwingUtilities.invokeLater(() -> showMessagePanel(
          createMessageContainer(messageCode, messageTitle, messageText, status), showOkButton));
    }
  }

  private JPanel createMessageContainer(String messageCode, String messageTitle, String messageText, String status)
  {
    // startsWith matches both NORIGHTS and NORIGHTS_WARNING, so both get the extended container
    // with an icon and an optional link.
    if (messageCode != null && messageCode.startsWith(NORIGHTS_STATUS))
    {
      return createMessageBlockedContainer(messageTitle, messageText);
    }
    AbstractBrowserFactoryProvider factory = AbstractBrowserFactoryProvider.getFactory();

    JPanel messageContainer = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = GBL_INSETS;
    gbc.gridy = 0;
    // Four rows: the title as an h1 heading, a blank spacer, the status line and the wrapped
    // message text.
    messageContainer.add(factory.createBrowserLabel("<html><h1>" + messageTitle + "</h1></html>"), gbc);
    gbc.gridy = 1;
    messageContainer.add(factory.createBrowserLabel(""), gbc);// Empty line
    gbc.gridy = 2;
    messageContainer.add(factory.createBrowserLabel(status), gbc);
    gbc.gridy = 3;
    String message = String.format(MESSAGE_TEMPLATE, messageText);
    messageContainer.add(factory.createBrowserLabel(message), gbc);
    return messageContainer;
  }

  private JPanel createMessageBlockedContainer(String messageTitle, String messageText)
  {
    // Standard message container extended by the no rights link and a warning icon
    AbstractBrowserFactoryProvider factory = AbstractBrowserFactoryProvider.getFactory();

    // Builds the standard rows 0 to 3 by calling back with a null code, which skips the no-rights
    // branch and so does not recurse again.
    JPanel messageContainer = createMessageContainer(null, messageTitle, messageText, "");
    try
    {
      String urlLink = IntegrationFrameManager.getSettingsService().getSystemSetting(GSS_USER_NORIGHTS_URL);

      // Link rows 4 and 5 are added only when the setting is non-empty; the URL serves as both the
      // button text and its target.
      if (!StringUtilities.isEmptyString(urlLink))
      {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = GBL_INSETS;
        gbc.gridy = 4;
        messageContainer.add(factory.createBrowserLabel(Res.get(CLSID, RES_NORIGHTS_LINK_TITLE)), gbc);
        gbc.gridy = 5;
        messageContainer.add(createLinkButton(urlLink, urlLink), gbc);
      }
    }
    catch (ServiceNotFoundException iex)
    {
      // A missing settings service is logged, and the message is shown without the link.
      LOGGER.error("XENTRY.LOGINCORE.0113", "Error getting no rights URL", iex);
    }

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(messageContainer, BorderLayout.CENTER);

    // The icon is placed left of the text; when loading fails it is left out.
    ImageIcon icon = getWarningIcon();
    if (icon != null)
    {
      BrowserLabel infoIcon = factory.createBrowserLabel(icon);
      panel.add(infoIcon, BorderLayout.WEST);
    }
    return panel;

  }

  private ImageIcon getWarningIcon()
  {
    try
    {
      String iconFile = IntegrationFrameManager.getSettingsService().getSystemSetting(GSS_USER_NORIGHTS_ICON);

      // An empty setting falls back to the default path.
      if (StringUtilities.isEmptyString(iconFile))
      {
        iconFile = GSS_USER_NORIGHTS_ICON_DEFAULT;
      }

      Image result = IconUtilities.loadIcon(new File(iconFile).toURI().toURL());

      return new ImageIcon(result);
    }
    catch (MalformedURLException | ServiceNotFoundException ex)
    {
      LOGGER.error("XENTRY.LOGINCORE.0114", "Error getting no rights icon", ex);
    }
    // null tells createMessageBlockedContainer to show no icon.
    return null;
  }

  @Override
  public void startOfflineLogin(DialogListener dialogListener)
  {
    listener = dialogListener;
    // Restores the form view after an online attempt or a message: the root panel becomes the
    // content pane again, the message panel is swapped out, and size and position are reset.
    if (getContentPane() != rootPanel)
    {
      setContentPane(rootPanel);
    }
    hideMessagePanel();
    setMinimumSize(DIALOG_DIMENSION);
    pack();
    setLocationRelativeTo(window);
  }

  @Override
  public void startOnlineLogin(String url, String redirectUri, HTTPRequest postRequest,
      DialogListener dialogListener)
  {
    // Both fields are stored before the browser exists, so callbacks from the first navigation can
    // already use them.
    targetRedirection = redirectUri;
    listener = dialogListener;

    // The browser component is created on the event dispatch thread, and its cookies are cleared
    // so no earlier session carries over. The navigation itself is passed to
    // WorkUtilities.runLater.
    SwingUtilities.invokeLater(() -> {
      // A browser left from an earlier start is disposed before it is replaced.
      if (loginBrowser != null)
      {
        loginBrowser.dispose();
      }
      loginBrowser = new LoginBrowserComponent();
      loginBrowser.resetCookies(); // Ensure invalidation of previous cookies
      WorkUtilities.runLater(() -> loginBrowser.navigate(url, postRequest, null));
    });

  }

  /**
   * Called after a navigation finishes without an error page; the browser replaces the whole
   * content pane and takes the parent window's size when there is one.
   */
  protected void showLoginBrowser()
  {
    setContentPane(loginBrowser);
    if (window != null)
    {
      setSize(window.getSize());
    }
    setLocationRelativeTo(window);
    loginBrowser.requestFocusInWindow();
  }

  @Override
  public void setOnlineFieldNames(List<String> userNameField, List<String> passwordField)
  {
    // The lists are kept by reference and read on every upload.
    this.userNameField = userNameField;
    this.passwordField = passwordField;

  }

  @Override
  public void closeLoginDialog()
  {
    // Hides the dialog rather than disposing it; only the browser component is disposed.
    setVisible(false);
    if (loginBrowser != null)
    {
      loginBrowser.dispose();
    }
  }

  /**
   * Inner browser used for online login: it captures posted credentials, removes the page's crypto
   * object, sends popups to the system browser and hands the target redirect to the listener.
   */
  private class LoginBrowserComponent extends WebBrowserComponent
  {

    @Override
    protected void setupListener()
    {
      super.setupListener();

      // Every upload is inspected for credentials and then always allowed to proceed unchanged.
      browser.engine().network().set(BeforeSendUploadDataCallback.class, uploadParams -> {
        fetchCredentials(uploadParams);
        return BeforeSendUploadDataCallback.Response.proceed();
      });
      browser.navigation().on(NavigationFinished.class, event -> {
        // An error page is reported to the listener; any other finished navigation, including one
        // that ends while no listener is set, shows the browser.
        if (listener != null && event.isErrorPage())
        {
          WorkUtilities.runLater(() -> listener.onNavigationError());
        }
        else
        {
          SwingUtilities.invokeLater(() -> showLoginBrowser());
        }
      });
    }

    @Override
    protected void onFrameDocumentLoadFinished(FrameDocumentLoadFinished event)
    {
      super.onFrameDocumentLoadFinished(event);

      // Remove encryption utility
      JsObject window = (JsObject) event.frame().executeJavaScript("window");
      if (window != null)
      {
        window.removeProperty("crypto");
      }
    }

    /**
     * Fetch credentials so users need not type them in another input screen.
     */
    private void fetchCredentials(BeforeSendUploadDataCallback.Params params)
    {

      // Two shapes are handled: structured FormData pairs and raw URL-encoded bytes in a POST
      // body. Any other upload leaves the fields unchanged.
      if (params.uploadData() instanceof FormData)
      {
        FormData fd = (FormData) params.uploadData();
        for (FormData.Pair d : fd.data())
        {
          // A key found in both lists fills both fields, and a later matching pair overwrites an
          // earlier one.
          if (userNameField.contains(d.key()))
          {
            userName.setText(d.value());
          }
          if (passwordField.contains(d.key()))
          {
            password.setText(d.value());
          }
        }
      }
      // Form fields sent as raw URL-encoded bytes in a POST request
      else if ("POST".equals(params.urlRequest().method()) && params.uploadData() instanceof ByteData)
      {
        ByteData data = (ByteData) params.uploadData();
        // Splitting on both & and = gives alternating keys and values; for example,
        // user=a%40b&pw=x becomes [user, a%40b, pw, x], and user decodes to a@b.
        String[] parameters = new String(data.bytes()).split("&|=");
        // Stepping by two and requiring i + 1 to be in range stops before a trailing key that has
        // no value.
        for (int i = 0; i + 1 < parameters.length; i += 2)
        {
          if (userNameField.contains(parameters[i]))
          {
            // URLDecoder.decode turns + into a space and %XX escapes into characters.
            userName.setText(URLDecoder.decode(parameters[i + 1]));
          }
          if (passwordField.contains(parameters[i]))
          {
            password.setText(URLDecoder.decode(parameters[i + 1]));
          }
        }
      }
    }

    protected OpenPopupCallback.Response onOpenPopupCallback(OpenPopupCallback.Params params)
    {
      // Don't open a popup so create a new browser instance that will be disposed immediately once it started the
      // navigation.
      Browser popupBrowser = params.popupBrowser();
      popupBrowser.navigation().on(NavigationStarted.class, event -> {
        SwingUtilities.invokeLater(() -> {
          onLinkButton(event.url());
          event.navigation().stop();
          popupBrowser.close();
        });
      });
      return OpenPopupCallback.Response.proceed();
    }

    protected boolean onBeforeNavigation(String paramsUrl)
    {
      LOGGER.debug("LoginBrowser> Before Navigate: URL = " + paramsUrl);

      // The redirect check is a prefix match on the full URL. On a match the URL and the current
      // cookies go to the listener and false is returned; every other URL returns true.
      if (paramsUrl.startsWith(targetRedirection))
      {
        if (listener != null)
        {
          WorkUtilities.runLater(() -> listener.onTargetNavigation(paramsUrl, getCookies()));
        }
        return false;
      }
      return true;
    }

    private List<Cookie> getCookies()
    {
      // Each engine cookie is wrapped in JxBrowserCookie, an Apache Cookie. collect keeps the
      // store's order even though the stream is parallel.
      return browser.engine().cookieStore().cookies().parallelStream().map(cook -> new JxBrowserCookie(cook))
          .collect(Collectors.toList());
    }

    private void cancelNavigation()
    {
      // Stops whatever the browser is loading; used by onCancelButton.
      browser.navigation().stop();
    }

    @Override
    public void dispose()
    {
      // The upload callback is removed before the base dispose, so fetchCredentials is no longer
      // called for this engine.
      browser.engine().network().remove(BeforeSendUploadDataCallback.class);
      super.dispose();
    }
  }
}
