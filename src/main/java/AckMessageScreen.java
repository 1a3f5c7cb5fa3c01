/*
 * Shows server system messages about friend and authorization requests on one shared form and
 * turns the user's choice into an acknowledgment sent through the session. showPrompt appends text
 * and commands to messageForm and records targetId, which every later command on that form acts
 * on. commandAction tells commands apart by object identity: confirm sends code "0" with empty
 * text, while reject opens a text box whose submit sends code "1" with the encoded text. The form
 * keeps its text and commands until closeCommand clears them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;


public class AckMessageScreen implements CommandListener,ResponseListener
{
	public Command infoCommand=null;
	public Command addCommand=null;
	public Command confirmCommand=null;
	public Command rejectCommand=null;
	public Command closeCommand=null;
	public Command cancelCommand=null;
	public Command exitCommand=null;
	public Command extraCommand=null;
	private Form messageForm=null;
	/**
	 * Holds the id from the latest type 1 or type 2 prompt; a second prompt before the first is
	 * handled replaces it.
	 */
	private String targetId=null;
	
	public AckMessageScreen()
	{
	  infoCommand=new Command(KQQMIDlet.strings.getInfoCommand,Command.SCREEN,2);
	  addCommand=new Command(KQQMIDlet.strings.addCommand,Command.SCREEN,2);
	  confirmCommand=new Command(KQQMIDlet.strings.acceptCommand,Command.SCREEN,1);
	  rejectCommand=new Command(KQQMIDlet.strings.rejectCommand,Command.SCREEN,1);
	  // closeCommand and exitCommand share the same label but are separate objects: close clears
	  // the shared form, while exit only returns to the main screen.
	  closeCommand=new Command(KQQMIDlet.strings.backCommand ,Command.BACK,3);
	  cancelCommand=new Command(KQQMIDlet.strings.cancelCommand,Command.BACK,3);
	  exitCommand=new Command(KQQMIDlet.strings.backCommand ,Command.BACK,3);
	  messageForm=new Form(KQQMIDlet.strings.systemMessageTitle);
	  // Only closeCommand is added here; prompt commands are added per showPrompt and stripped
	  // again on close.
	  messageForm.addCommand(closeCommand);
	  messageForm.setCommandListener(this);
	}
	private TextBox inputBox;
	private Command submitCommand;
    /**
     * Type 1 offers info and add, and type 2 adds confirm and reject. Types 3, 4 and 6 open a
     * separate form with exitCommand. Any other type does nothing.
     */
    public void showPrompt( int type,String id,String message) 
    {
	   switch(type){
		   case 1:{
			   targetId=id;
			   // append adds to any text still on the form, so prompts shown without a close in
			   // between stack up.
			   messageForm.append(id+KQQMIDlet.strings.addRequestText);
			   messageForm.addCommand(infoCommand);
			   messageForm.addCommand(addCommand);
			   KQQMIDlet.display.setCurrent(messageForm);
			   break;
		   }
		   case 2:{
			   targetId=id;
			   messageForm.append(id 
				   + KQQMIDlet.strings.authRequestText +
				   message);
			   messageForm.addCommand(confirmCommand);
			   messageForm.addCommand(rejectCommand);
			   messageForm.addCommand(infoCommand);
			   messageForm.addCommand(addCommand);
			   KQQMIDlet.display.setCurrent(messageForm);
			   break;
		   }
		   case 3:{
			   // This screen and exitCommand are passed along, so leaving the separate form comes
			   // back through the exitCommand branch.
			   KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessageTitle,
			       id+KQQMIDlet.strings.authPassedText,
				   this,this.exitCommand,null);
			   break;
		   }
		   case 4:{
			   KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessageTitle,
				   id+KQQMIDlet.strings.authRejectedText+"\n"+message,
				   this,this.exitCommand,null);
	  		   break;
		   }
		   case 6:{
			KQQMIDlet.instance.showForm(KQQMIDlet.strings.systemMessageTitle,
			    message,
				this,this.exitCommand,null);
			break;
		    }
		}
   }
	public  void commandAction(Command c, Displayable d) 
    {
		try
		{
			if(c==addCommand){
			   // Removed so add-friend is not offered again when the form returns.
			   messageForm.removeCommand(addCommand);
			   KQQMIDlet.addContactForm.openWithNumber(messageForm,targetId);
			}
			else if(c==infoCommand){
				KQQMIDlet.userInfoPage.requestInfo(targetId,messageForm);
			}
			else if(c==confirmCommand){
			   // Removed before sending so the same id cannot be acknowledged twice; info and add
			   // stay available.
			   messageForm.removeCommand(confirmCommand);
			   messageForm.removeCommand(rejectCommand);
			   KQQMIDlet.session.ackAddToList(targetId,"0","",this);
			}
			else if(c==rejectCommand){
					// A new box and submitCommand are made on each reject, so the identity check
					// below matches only the latest submit; input is limited to 19 characters.
					inputBox=new TextBox(KQQMIDlet.strings.attachedMessageLabel,"",19,TextField.ANY);
					submitCommand=new Command(KQQMIDlet.strings.okCommand,Command.OK,1);
					inputBox.addCommand(submitCommand);
					inputBox.addCommand(cancelCommand);
					inputBox.setCommandListener(this);
					KQQMIDlet.display.setCurrent(inputBox);
			}
			else if(c==closeCommand){
				// Clearing text and removing every command except close leaves the form empty for
				// the next prompt.
				Heartbeat.showMainScreen();
			  	QqRecordTools.clearForm(messageForm);
				messageForm.removeCommand(addCommand);
				messageForm.removeCommand(confirmCommand);
				messageForm.removeCommand(infoCommand);
				messageForm.removeCommand(rejectCommand);
			}
			else if(c==cancelCommand){
					// Returns without sending anything, so confirm and reject are still offered.
					KQQMIDlet.display.setCurrent(messageForm);
			}
			else if(c==exitCommand){
					Heartbeat.showMainScreen();
			}
			else if(c==submitCommand){
		 		String msg =inputBox.getString();
				// The typed text is URL-encoded before it goes into the request.
				KQQMIDlet.session.ackAddToList(targetId,"1",QqRecordTools.urlEncode(msg),this);
				messageForm.removeCommand(confirmCommand);
				messageForm.removeCommand(rejectCommand);
				KQQMIDlet.display.setCurrent(messageForm);
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and swallowed, leaving whichever screen was current before the
			// failure.
			QqRecordTools.log("error in acksvrmsg-commandAction");
			QqRecordTools.logException(e);
		}
	}
	/**
	 * Replies to ackAddToList are ignored.
	 */
	public void handleResult(String url,String param ){}
	public void handleHttpError( String url,String message )
	{
		// Only logged; no retry, and commands already removed are not restored.
		QqRecordTools.log("handleHttpError"+message);
	}
}
