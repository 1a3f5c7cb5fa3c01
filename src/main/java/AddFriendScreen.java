/*
 * Runs the add-contact flow. A number either comes from the caller or is typed into a numeric box.
 * Numbers that are invalid, the user's own or already stored are rejected, and the rest go to the
 * session as an add request with this object as the reply listener. handleResult then reads the
 * CMD, RES and CD fields of the reply to confirm the add, to offer an authorization request with a
 * short attached message, or to report failure. pendingId carries the number across these steps,
 * and previousScreen is where most outcomes return the user.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.AlertType;

public final class AddFriendScreen implements CommandListener, ResponseListener {
   public Command okCommand;
   public Command backCommand;
   public Command cancelCommand;
   private TextBox numberBox;
   /**
    * Number of the add in progress. Null means no add is active, and then handleResult and
    * handleHttpError do nothing.
    */
   private String pendingId;
   private Displayable previousScreen;
   private TextBox reasonBox;
   /**
    * Created only when a reply says authorization is needed (CD 1). commandAction tells commands
    * apart by identity.
    */
   private Command addAnywayCommand;
   private Command sendCommand;

   public AddFriendScreen() {
      this.numberBox = null;
      this.pendingId = null;
      this.previousScreen = null;
      this.okCommand = null;
      this.backCommand = null;
      this.cancelCommand = null;
      this.okCommand = new Command(KQQMIDlet.strings.okCommand, Command.OK, 1);
      this.backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 1);
      this.cancelCommand = new Command(KQQMIDlet.strings.cancelCommand, Command.BACK, 1);
      // Numeric box that holds at most 10 characters and starts as "0".
      this.numberBox = new TextBox(KQQMIDlet.strings.qqNumberLabel, "0", 10, TextField.NUMERIC);
      this.numberBox.addCommand(this.okCommand);
      this.numberBox.addCommand(this.backCommand);
      this.numberBox.setCommandListener(this);
   }

   /**
    * With a null uin it opens the emptied number box for typing. Otherwise it checks uin and sends
    * it directly, without showing the box.
    */
   public final void show(Displayable screen, String uin) {
      this.previousScreen = screen;
      int index;
      if (uin == null) {
         this.numberBox.setString("");
         KQQMIDlet.display.setCurrent(this.numberBox);
      } else {
         // pendingId is set before parsing, so an unparsable uin returns silently and leaves
         // pendingId holding that text.
         this.pendingId = uin;
         long uinValue = 0L;

         try {
            uinValue = Long.parseLong(uin);
         } catch (Exception e) {
            return;
         }

         // A non-negative index from storage under the first argument 1 is reported as already a
         // friend.
         if ((index = KQQMIDlet.storage.indexOf(1, uinValue)) >= 0) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, this.pendingId + KQQMIDlet.strings.alreadyFriendText, AlertType.ERROR, this.previousScreen);
         } else {
            KQQMIDlet.session.addToList(this.pendingId, this);
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.requestSentNotice, this, this.cancelCommand, null);
         }
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         if (command == this.okCommand) {
            this.pendingId = this.numberBox.getString();
            // A valid number has at least 5 characters and a value of at least 10001; for example
            // "10000" passes the length test but fails the value test. Text that parseLong rejects
            // throws, and the outer catch swallows it, so the box stays on screen.
            if (this.pendingId.length() >= 5 && Long.parseLong(this.pendingId) >= 10001L) {
               // Compared as strings against the logged-in session's uin.
               if (this.pendingId.equals(KQQMIDlet.session.uin)) {
                  KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addSelfError, AlertType.ERROR, this.numberBox);
                  return;
               }

               if (KQQMIDlet.storage.indexOf(1, Long.parseLong(this.pendingId)) >= 0) {
                  KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, this.pendingId + KQQMIDlet.strings.alreadyFriendText, AlertType.ERROR, this.numberBox);
                  return;
               }

               KQQMIDlet.session.addToList(this.pendingId, this);
               KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.requestSentNotice, this, this.cancelCommand, null);
            } else {
               KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.invalidQqNumberText, AlertType.ERROR, this.numberBox);
            }
         } else {
            // Back and Cancel both abandon the add. Clearing pendingId makes late replies to an
            // already sent request be ignored.
            if (command == this.backCommand || command == this.cancelCommand) {
               this.pendingId = null;
               KQQMIDlet.display.setCurrent(this.previousScreen);
               return;
            }

            if (command == this.addAnywayCommand) {
               // The attached message is limited to 19 characters. The box reuses cancelCommand,
               // so Cancel here also abandons the add.
               this.reasonBox = new TextBox(KQQMIDlet.strings.attachedMessageLabel, "", 19, TextField.ANY);
               this.sendCommand = new Command(KQQMIDlet.strings.okCommand, Command.OK, 1);
               this.reasonBox.addCommand(this.sendCommand);
               this.reasonBox.addCommand(this.cancelCommand);
               this.reasonBox.setCommandListener(this);
               KQQMIDlet.display.setCurrent(this.reasonBox);
               return;
            }

            if (command == this.sendCommand) {
               String reason = this.reasonBox.getString();
               // Sends the authorization request with code "2" and the URL-encoded message. A
               // success reply is shown by the ACK_ADDTOLIST branch of handleResult.
               KQQMIDlet.session.ackAddToList(this.pendingId, "2", StorageUtil.urlEncode(reason), this);
               KQQMIDlet.display.setCurrent(this.previousScreen);
               return;
            }
         }
      } catch (Exception e) {
      }

   }

   public final void handleResult(String request, String reply) {
      if (this.pendingId == null) {
         return;
      }

      String cmd = StorageUtil.getQueryParam("CMD", reply).toUpperCase();
      String result = StorageUtil.getQueryParam("RES", reply);
      // An empty CMD or RES 3 is reported as a general problem before any command-specific
      // handling.
      if (cmd.length() == 0 || result.equals("3")) {
         KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.problemText, AlertType.ERROR, this.previousScreen);
         return;
      }

      if (cmd.equals("ADDTOLIST")) {
         if (result.equals("0")) {
            // CD 0 means the contact was added directly: it is stored under 1, given status "10",
            // the list is reloaded and its info is requested.
            if (StorageUtil.getQueryParam("CD", reply).equals("0")) {
               KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addUserOkText, this, this.backCommand, null);
               // Removing first and then re-adding keeps one record per number: an existing record
               // is reused instead of creating a second one.
               RecordItem rec = KQQMIDlet.storage.removeRecord(this.pendingId);
               if (rec == null) KQQMIDlet.storage.addRecord(this.pendingId, 1); else KQQMIDlet.storage.addRecordItem(rec, 1);
               Heartbeat.setFriendStatus(this.pendingId, "10");
               KQQMIDlet.listCanvas.reload();
               KQQMIDlet.userInfoPage.requestInfo(this.pendingId, null);
            } else if (StorageUtil.getQueryParam("CD", reply).equals("1")) {
               this.addAnywayCommand = new Command(KQQMIDlet.strings.continueCommand, Command.SCREEN, 1);
               KQQMIDlet.instance.showForm(KQQMIDlet.strings.qqLabel, this.pendingId + KQQMIDlet.strings.authorizeRequiredText, this, this.addAnywayCommand, this.cancelCommand);
            } else if (StorageUtil.getQueryParam("CD", reply).equals("2")) {
               KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, this.pendingId + KQQMIDlet.strings.ignoreAllText, AlertType.ERROR, this.previousScreen);
            }

            return;
         }

         // Any other RES except 24 gives a failure alert; RES 24 shows nothing.
         if (!result.equals("24")) {
            KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addFailedText, AlertType.ERROR, this.previousScreen);
         }
      }

      if (cmd.equals("ACK_ADDTOLIST") && result.equals("0")) {
         KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.requestSentText);
      }

   }

   /**
    * Network failures raise an alert only while an add is pending.
    */
   public final void handleHttpError(String url, String message) {
      if (this.pendingId == null) {
         return;
      }

      KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.addFailedText, AlertType.ERROR, this.previousScreen);
   }
}
