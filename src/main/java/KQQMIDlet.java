/*
 * Runs the application. The constructor builds the shared screens and services into static fields
 * and creates the commands. startApp shows a splash screen on first start and restores a screen on
 * resume. login validates the number and password from the login form, shows a progress form and
 * asks session to log in with this object as listener. handleResult then branches on the reply's
 * RS code to continue, redirect, or end the attempt with a payment form or an alert.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class KQQMIDlet extends MIDlet implements CommandListener, ResponseListener {


/**
 * socketUrl may be replaced by the server application property in the constructor and by a
 * redirect reply in handleResult. httpUrl is opened through platformRequest when aboutCommand is
 * chosen.
 */
public static String socketUrl = "socket://203.0.113.10:4701";
public static String httpUrl = "http://wap.example/waptest/mobile/index.wml";

	/**
	 * Index into mobileTypeNames set by detectMobileType; it stays 0 when the property is missing
	 * or matches no name.
	 */
	public static int mobileType = 0;
	public static final String[] appKeys = { "APP_KEY_1",
			"APP_KEY_2", "APP_KEY_2", };

	public static final String[] mobileTypeNames = { "SE", "NOKIA", "MOTO", };
	public static KQQMIDlet instance;
	public static Display display;
	public static MainMenu settings;
	public static ProtocolClient session;
	public static FriendRecord storage;
	public static ListCanvas listCanvas;
	public static MessageBox messageBox;
	public static ChatInput chatInput;
	public static UserInfoPage userInfoPage;
	public static AddContactForm addContactForm;
	public static FingerResultScreen fingerResultScreen;
	public static AckMessageScreen ackMessageScreen;
	public static Heartbeat heartbeat;
	public static LocaleStrings strings;
	public static MessageDialog messageDialog;
	public static VerifyCodeScreen verifyCodeHandler;

	public static SplashCanvas splashScreen;
	private Form messageForm;
	private Form loginForm;
	private Command loginCommand;
	private Command cancelCommand;
	private Command exitCommand;
	private Command backCommand;
	private Command helpCommand;
	private Command aboutCommand;
	private Command subscribeCommand;
	private Command unsubscribeCommand;
	private Command registerCommand;
	private Command fixCommand;
	private Command retryCommand;
	private Command reloginCommand;
	private Command contactCommand;
	private Command infoCommand;
	private Command okCommand;
	private Gauge progressGauge;
	/**
	 * Set to 0 when a login starts and to 1 in the first-load branch of onLoginSuccess. tick uses
	 * it to cap the gauge at 10 or 19.
	 */
	private int loginStage = 0;
	private String qqNumber;
	private String password;
	private TextField qqField;
	private TextField passwordField;
	private ChoiceGroup saveChoice;
	/**
	 * paused, wasLoggedIn and pausedDisplayable are captured in pauseApp and read by startApp to
	 * choose the screen to show on resume.
	 */
	private boolean paused = false;
	private boolean wasLoggedIn = false;
	private Displayable pausedDisplayable;
	public boolean loggingIn = false;
	public boolean verifyPaused = false;
	private Player msgPlayer;
	private InputStream msgStream;
	private Player globalPlayer;
	private InputStream globalStream;
	public static int pollSeconds = 65;
	/**
	 * Mode 2 drives the login gauge, and mode 1 returns to the login form on the third tick. Any
	 * other value makes tick do nothing.
	 */
	private int mode = 0;
	private int tickCount = 0;
	private Alert alert = null;
	private Displayable alertReturnTo = null;

	public KQQMIDlet() {
		// instance must be set before detectMobileType runs, because that method reads the
		// application property through KQQMIDlet.instance.
		instance = this;
		display = Display.getDisplay(this);

		mobileType = detectMobileType();
		String server = getAppProperty("QQ-Server");
		if (server != null) {
			socketUrl = server;
		}
		strings = new LocaleStrings();
		session = new ProtocolClient();
		messageDialog = new MessageDialog();
		settings = new MainMenu();
		storage = new FriendRecord();
		listCanvas = new ListCanvas();
		heartbeat = new Heartbeat();
		messageBox = new MessageBox();
		chatInput = new ChatInput();
		userInfoPage = new UserInfoPage();
		addContactForm = new AddContactForm();
		fingerResultScreen = new FingerResultScreen();
		ackMessageScreen = new AckMessageScreen();
		verifyCodeHandler = new VerifyCodeScreen();
		QqRecordTools.initRecordStore();
		StorageUtil.initRecordStore();

		// Several commands share a label (registerCommand, fixCommand and infoCommand all use
		// nextCommand) but are separate objects. commandAction tells them apart by identity, so
		// each leads to a different screen.
		loginCommand = new Command(strings.loginCommand, Command.SCREEN, 1);
		cancelCommand = new Command(strings.cancelCommand, Command.BACK, 2);
		exitCommand = new Command(strings.exitCommand, Command.BACK, 2);
		backCommand = new Command(strings.retryCommand, Command.SCREEN, 1);
		helpCommand = new Command(strings.helpCommand, Command.SCREEN, 2);
		aboutCommand = new Command(strings.linkCommand, Command.SCREEN, 1);
		subscribeCommand = new Command(strings.subscribeCommand, Command.SCREEN, 3);
		unsubscribeCommand = new Command(strings.unsubscribeCommand, Command.SCREEN, 4);
		registerCommand = new Command(strings.nextCommand, Command.SCREEN, 1);
		fixCommand = new Command(strings.nextCommand, Command.SCREEN, 1);
		retryCommand = new Command(strings.previousCommand, Command.BACK, 1);
		reloginCommand = new Command(strings.previousCommand, Command.BACK, 1);
		infoCommand = new Command(strings.nextCommand, Command.SCREEN, 1);
		contactCommand = new Command(strings.previousCommand, Command.BACK, 1);
		okCommand = new Command(strings.backCommand, Command.BACK, 1);
	}

	private int detectMobileType() {
		int mt = 0;
		String mobileTypeStr = KQQMIDlet.instance.getAppProperty("Mobile-Type");
		if (mobileTypeStr != null) {
			for (int i = 0; i < mobileTypeNames.length; i++) {
				if (mobileTypeNames[i].equals(mobileTypeStr)) {
					mt = i;
					break;
				}
			}
		}
		QqRecordTools.log("Mobile-Type=" + mt);
		return mt;
	}

	/**
	 * On resume, a login in progress at pause leads to the main screen if heartbeat.firstLoad is
	 * now false, or to a rebuilt login form if loggingIn has since been cleared. Otherwise the
	 * screen saved by pauseApp returns.
	 */
	public void startApp() {
		if (paused == true) {
			paused = false;
			if (wasLoggedIn == true && heartbeat.firstLoad == false) {
				Heartbeat.showMainScreen();
			} else if (wasLoggedIn == true && loggingIn == false) {
				showLoginForm();
			} else {
				display.setCurrent(pausedDisplayable);
			}
		} else {
			settings.loadSettings();
			splashScreen = new SplashCanvas();
			display.setCurrent(splashScreen);
			splashScreen.start();
			heartbeat.startTimer();
		}
	}

	public void pauseApp() {
		paused = true;
		if (loggingIn == true) {
			wasLoggedIn = true;
		} else {
			wasLoggedIn = false;
		}
		// getCurrentNonAlert keeps a short-lived alert from being restored on resume; the alert's
		// return screen is saved instead.
		pausedDisplayable = getCurrentNonAlert();
	}

	public void destroyApp(boolean unconditional) {
		storage.saveFriendList();
		storage.saveRecent();
	}

	/**
	 * The session and timer stop before destroyApp saves the friend list and recent entries. Only
	 * then is the platform told the MIDlet is finished.
	 */
	public void exitApp() {
		session.stop();
		heartbeat.stopTimer();
		destroyApp(false);
		notifyDestroyed();
	}

	private void showRegister() {
		showForm(strings.chargeDescriptionTitle, strings.chargeDescriptionBody, this, infoCommand, okCommand);
	}

	private void showContact() {
		showForm(strings.aboutTitle, strings.aboutBody, this, fixCommand, okCommand);
	}

	private void showInfo() {
		showForm(strings.instructionsTitle, strings.instructionsBody, this, okCommand, null);
	}

	public void showLoginForm() {
		loggingIn = false;
		session.deactivate();
		splashScreen = null;
		String askQQ = null;
		String askPassword = null;
		// Credentials typed earlier in this run take precedence; otherwise the stored account is
		// loaded. The save checkbox starts from the stored remember flag.
		if (qqNumber == null || password == null) {
			QqRecordTools.loadAccount();
			askQQ = QqRecordTools.getAccount();
			askPassword = QqRecordTools.getPassword();
		} else {
			askQQ = qqNumber;
			askPassword = password;
		}

		// TextField.ANY is 0 in MIDP, so the constraint is plain NUMERIC, limited to 10 digits.
		// The password field allows 16 characters.
		qqField = new TextField(strings.qqNumberLabel, askQQ, 10, TextField.ANY
				| TextField.NUMERIC);
		passwordField = new TextField(strings.passwordLabel, askPassword, 16,
				TextField.ANY);

		saveChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		saveChoice.append(strings.savePasswordLabel, null);
		boolean[] selectedFlags = { QqRecordTools.isRemember() };
		saveChoice.setSelectedFlags(selectedFlags);

		loginForm = new Form(strings.loginTitle);
		loginForm.append(qqField);
		loginForm.append(passwordField);
		loginForm.append(saveChoice);
		loginForm.append(strings.welcomeText + "\n" + strings.chargeDescriptionBody);
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(aboutCommand);
		loginForm.addCommand(helpCommand);
		loginForm.addCommand(exitCommand);
		loginForm.addCommand(subscribeCommand);
		loginForm.addCommand(unsubscribeCommand);
		loginForm.setCommandListener(this);
		display.setCurrent(loginForm);
	}

	/**
	 * setMode restarts the tick count, while resetMode only clears the mode and leaves tickCount
	 * as it was.
	 */
	public void setMode(int mode) {
		this.tickCount = 0;
		this.mode = mode;
	}

	public void resetMode() {
		mode = 0;
	}

	public void pauseForVerifyCode() {
		verifyPaused = true;
		resetMode();
	}

	public void resumeAfterVerifyCode() {
		verifyPaused = false;
		setMode(2);
		session.login(qqNumber, password, this);
	}

	public void tick() {
		// Mode 2 example: with loginStage 0 the count goes 1 through 10 and then stays at 10.
		// After stage 1 it climbs to 19 and holds there, so the 20-step gauge stops one step short
		// of full.
		switch (mode) {
		case 1:
			tickCount++;
			if (tickCount == 3) {
				resetMode();
				showLoginForm();
			}
			break;
		case 2:
			tickCount++;
			if (loginStage < 1) {
				if (tickCount > 10) {
					tickCount = 10;
				}
			} else {
				if (tickCount >= 19) {
					tickCount = 19;
				}
			}
			progressGauge.setValue(tickCount);
			break;
		default:
		}
	}

	public void logout(boolean doLogin) {
		session.deactivate();
		heartbeat.stopPolling();
		messageBox.disablePolling();
		storage.disableAutoRefresh();
		// doLogin adds backCommand, which returns to the login form; without it only exit is
		// offered.
		if (doLogin) {
			showForm(strings.disconnectedTitle, strings.disconnectedText, this, backCommand, exitCommand);
		} else {
			showForm(strings.disconnectedTitle, strings.disconnectedText, this, exitCommand, null);
		}
	}


	public void showForm(String title, String message, CommandListener cl,
			Command c1, Command c2) {
		// A new form replaces messageForm on each call. login appends its gauge to messageForm
		// right after calling showForm and relies on this.
		messageForm = new Form(title);
		messageForm.append(message);
		if (c1 != null) {
			messageForm.addCommand(c1);
		}
		if (c2 != null) {
			messageForm.addCommand(c2);
		}
		messageForm.setCommandListener(cl);
		display.setCurrent(messageForm);
	}

	private void closeMedia() {
		try {
			if (msgStream != null) {
				msgStream.close();
				msgStream = null;
			}
			if (msgPlayer != null) {
				msgPlayer.close();
				msgPlayer = null;
			}
			if (globalStream != null) {
				globalStream.close();
				globalStream = null;
			}
			if (globalPlayer != null) {
				globalPlayer.close();
				globalPlayer = null;
			}
		} catch (Exception e1) {
			QqRecordTools.logException(e1);
		}

	}

	public void playMidi(int midi) {
		try {
			int midiOn = settings.getSoundSetting();
			// Sound plays only when the setting is 0. Tones 1 and 2 each stop and deallocate the
			// other player first. Each player is created once from its resource and reused; on
			// failure closeMedia clears them, so a later call creates them anew.
			if (midiOn == 0) {
				switch (midi) {
				case 1:
					if (globalPlayer != null) {
						globalPlayer.stop();
						globalPlayer.deallocate();
					}
					if (msgPlayer == null) {
						msgStream = getClass().getResourceAsStream("/msg.mid");
						msgPlayer = Manager.createPlayer(msgStream,
								"audio/midi");
					}
					if (msgPlayer != null) {
						msgPlayer.prefetch();
						msgPlayer.start();
					}
					break;
				case 2:
					if (msgPlayer != null) {
						msgPlayer.stop();
						msgPlayer.deallocate();
					}
					if (globalPlayer == null) {
						globalStream = getClass().getResourceAsStream(
								"/Global.mid");
						globalPlayer = Manager.createPlayer(globalStream,
								"audio/midi");
					}
					if (globalPlayer != null) {
						globalPlayer.prefetch();
						globalPlayer.start();
					}
					break;
				}
			}
		} catch (Exception e) {
			QqRecordTools.logException(e);
			closeMedia();
		}
	}

	public Displayable getCurrentNonAlert() {
		Displayable currentDisplay = display.getCurrent();
		// When the displayed screen is the last alert, the screen that alert returns to is
		// reported in its place.
		if (currentDisplay == alert) {
			currentDisplay = alertReturnTo;
		}
		return currentDisplay;
	}

	public void showAlert(String title, String message, AlertType type,
			Displayable returnDisplayable) {
		try {
			alert = new Alert(title, message, null, type);
			// With a return screen, the alert lasts 3 seconds and then shows that screen. Without
			// one, it lasts 5 seconds and the display goes back to whatever was current before the
			// alert.
			if (returnDisplayable != null) {
				alertReturnTo = returnDisplayable;
				alert.setTimeout(3000);
				display.setCurrent(alert, alertReturnTo);
			} else {
				alert.setTimeout(5000);
				display.setCurrent(alert);
			}
		} catch (Exception e) {
			QqRecordTools.log("error in kqqmidlet-showAlert");
			QqRecordTools.logException(e);
		}
	}

	public void showAbout() {
		showForm(strings.qqHelpTitle, strings.welcomeText, this, registerCommand, okCommand);
	}

	public void login() {
		qqNumber = qqField.getString();
		password = passwordField.getString();
		try {
			// The length check runs first, so empty or short input never reaches parseLong.
			// "10000" passes the length check but fails the 10001 minimum, while "10001" passes.
			// Non-digit input throws in parseLong and shows the same alert from the catch block.
			if (qqNumber.length() < 5 || Long.parseLong(qqNumber) < 10001) {
				loggingIn = false;
				showAlert(strings.loginFailedText, strings.invalidQqNumberText, AlertType.ERROR, loginForm);
				return;
			}
		} catch (Exception e) {
			QqRecordTools.log("error in KQQMIDlet.login():wrong numberformat");
			QqRecordTools.logException(e);
			loggingIn = false;
			showAlert(strings.loginFailedText, strings.invalidQqNumberText, AlertType.ERROR, loginForm);
			return;
		}
		loggingIn = true;
		showForm(strings.loginTitle, strings.connectingText, this, null, cancelCommand);

		// The gauge has 20 steps and starts at 0. setMode(2) zeroes tickCount and loginStage
		// returns to 0, so tick applies the 10 cap. The session is activated before the login is
		// sent.
		progressGauge = new Gauge("", false, 20, 0);
		messageForm.append(progressGauge);
		setMode(2);
		progressGauge.setValue(0);
		loginStage = 0;
		session.activate();
		session.login(qqNumber, password, this);
	}

	private void subscribe(Command c) {
		qqNumber = qqField.getString();
		password = passwordField.getString();
		try {
			if (qqNumber.length() < 5 || Long.parseLong(qqNumber) < 10001) {
				loggingIn = false;
				showAlert(strings.qqLabel, strings.invalidQqNumberText, AlertType.ERROR, loginForm);
				return;
			}
		} catch (Exception e) {
			QqRecordTools.log("error in KQQMIDlet.subscribe():wrong numberformat");
			QqRecordTools.logException(e);
			loggingIn = false;
			showAlert(strings.qqLabel, strings.invalidQqNumberText, AlertType.ERROR, loginForm);
			return;
		}
		QBPayment qbPayment = new QBPayment(this, qqNumber, password);
		if (c == subscribeCommand) {
			qbPayment.showForm(loginForm, qbPayment.subscribeMessage);
		} else if (c == unsubscribeCommand) {
			qbPayment.showCloseConfirm(loginForm);
		}
	}

	public void openUrl(String url) {
		try {
			// platformRequest returns true when the MIDlet must exit before the platform can open
			// the URL. The warning alert is shown only in that case.
			boolean success = platformRequest(url);
			if (success) {
				showAlert(strings.qqFunTitle, strings.wapLaunchWarning, AlertType.INFO, null);
			}
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == loginCommand) {
			login();
		} else if (c == cancelCommand) {
			if (loggingIn) {
				loggingIn = false;
				session.deactivate();
				display.setCurrent(loginForm);
			}
		} else if (c == backCommand) {
			loggingIn = false;
			display.setCurrent(loginForm);
		} else if (c == exitCommand) {
			exitApp();
		} else if (c == helpCommand || c == reloginCommand) {
			showAbout();
		} else if (c == contactCommand || c == infoCommand) {
			showContact();
		} else if (c == registerCommand || c == retryCommand) {
			showRegister();
		} else if (c == fixCommand) {
			showInfo();
		} else if (c == okCommand) {
			loggingIn = false;
			display.setCurrent(loginForm);
		} else if (c == aboutCommand) {
			openUrl(httpUrl);
		} else if (c == subscribeCommand || c == unsubscribeCommand) {
			subscribe(c);
		}
	}

	private void onLoginSuccess() {
		// A false firstLoad starts the status query and polling, then shows the main screen.
		// Otherwise loginStage becomes 1, the contact list is requested with heartbeat as
		// listener, and the credentials are stored or cleared according to the checkbox; loggingIn
		// stays true.
		if (heartbeat.firstLoad == false) {
			session.queryStat(heartbeat);
			heartbeat.startPolling();
			loggingIn = false;
			Heartbeat.showMainScreen();
		} else {
			loginStage = 1;
			session.listContacts(heartbeat);
			boolean[] flag = new boolean[1];
			saveChoice.getSelectedFlags(flag);
			if (flag[0]) {
				QqRecordTools.setAccount(qqNumber, password, true);
			} else {
				QqRecordTools.setAccount("", "", false);
			}
		}
	}

	public void handleResult(String key, String recvStr) {
		// Replies that arrive after the attempt was cancelled or failed are dropped because
		// loggingIn is false.
		if (loggingIn == false) {
			return;
		}
		String cmd = QqRecordTools.getQueryParam("CMD", recvStr).toUpperCase();
		String res = QqRecordTools.getQueryParam("RES", recvStr);
		String rs = QqRecordTools.getQueryParam("RS", recvStr);
		String ra = QqRecordTools.getQueryParam("RA", recvStr);

		// A successful LOGIN stores the SID reply value and the password as session keys before
		// any RS branch runs.
		if (cmd.equals("LOGIN") && res.equals("0")) {
			session.setSessionKeys(QqRecordTools.getQueryParam("SID", recvStr), password);
			if (rs.equals("0")) {
				onLoginSuccess();
			} else if (rs.equals("2")) {
				// Server redirect: reconnect to the address given in the response
				session.deactivate();
				String si = QqRecordTools.urlDecode(QqRecordTools.getQueryParam(
						"SI", recvStr));
				String sp = QqRecordTools.urlDecode(QqRecordTools.getQueryParam(
						"SP", recvStr));
				socketUrl = "socket://" + si + ":" + sp;
				session.login(qqNumber, password, this);
				session.activate();
			} else if (rs.equals("10")) {
				// Codes 10, 11 and 13 end the attempt and show a payment form built with loginForm
				// and its own message. Code 12 shows the remaining days from LF and continues, and
				// code 14 continues without a message.
				loggingIn = false;
				QBPayment QBPayment = new QBPayment(this, qqNumber, password);
				QBPayment.showForm(loginForm,
						QBPayment.insufficientBalanceMessage);
			} else if (rs.equals("11")) {
				loggingIn = false;
				QBPayment QBPayment = new QBPayment(this, qqNumber, password);
				QBPayment.showForm(loginForm, QBPayment.trialExpiredMessage);
			}
			else if (rs.equals("12")) {
				String lf = QqRecordTools.getQueryParam("LF", recvStr);
				showAlert(strings.loginTitle, strings.trialDaysLeftText + lf, AlertType.INFO, null);
				onLoginSuccess();
			} else if (rs.equals("13")) {
				loggingIn = false;
				QBPayment qbPayment = new QBPayment(this, qqNumber, password);
				qbPayment
						.showForm(loginForm, qbPayment.notSubscribedFeeMessage);
			} else if (rs.equals("14")) {
				onLoginSuccess();
			} else {
				// Any other RS code shows the server's RA text as the reason for the failure.
				loggingIn = false;
				showAlert(strings.loginFailedText, ra, AlertType.INFO, loginForm);
			}
		} else if (cmd.equals("LOGIN") && res.equals("5")) {
			loggingIn = false;
			showAlert(strings.loginFailedText, strings.loginRetryText, AlertType.ERROR, loginForm);
		} else {
			// Any other command or RES value is logged with the full reply and ends the attempt.
			QqRecordTools
					.log(new StringBuffer().append("kqqmidlet,wrong response:")
							.append(recvStr).toString());
			loggingIn = false;
			showAlert(strings.loginFailedText, strings.problemText, AlertType.INFO, loginForm);
		}
	}

	public void handleHttpError(String key, String errorStr) {
		QqRecordTools.log(new StringBuffer().append("kqqmidlet:").append(
				errorStr).toString());
		// A transport failure ends the attempt and deactivates the session. The error alert then
		// returns to the login form.
		loggingIn = false;
		session.deactivate();
		showAlert(strings.loginFailedText, strings.connectionErrorText, AlertType.ERROR, loginForm);
	}
}
