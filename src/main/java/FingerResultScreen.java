/*
 * Collects province, age and gender choices, sends a profile search through the session, and pages
 * through the returned profiles one at a time. okCommand turns the settings choices into codes and
 * calls fetchProfile with this screen as listener. handleResult queues successful FINGER replies
 * in pendingResults and parses the head of the queue with handleResponse. handleResponse checks
 * that every field list holds SN entries and flattens them into records, recordSize entries per
 * profile; showRecord then builds a fresh form for one profile. dismissCommand drops the reply on
 * screen and shows the next queued one, or returns to the screen saved earlier.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public class FingerResultScreen implements CommandListener,ResponseListener{
	/**
	 * A profile's entries are icon number, nickname, UN, sex label, age text and region text, so
	 * profile n starts at n*6.
	 */
	public static short recordSize=6;//每条记录在records中占用的条目数
	/**
	 * Example: the UN of profile 1 sits at 1*6+2=8.
	 */
	public static short idOffset=2;//在分条显示时包含Qid的数据条目的偏移量
	public Command addCommand=null;
	public Command prevCommand=null;
	public Command nextCommand=null;
	public Command okCommand=null;
	public Command backCommand=null;
	public Command dismissCommand=null;
	private Vector records=new Vector();//用于存放多个查询结果 每一条记录为一组Object,不随列数变化
	/**
	 * Raw reply strings waiting to be shown; index 0 is the one currently on screen.
	 */
	private Vector pendingResults=new Vector();
	public int currentIndex;//当前显示的是哪一条记录(从第一条为0算起)
	public int pageCount;//当前共有几条记录
	private Form resultForm=null;
	//配置表格及数据
	private Form settingsForm = null;
	private ChoiceGroup provinceGroup=null;
	private ChoiceGroup ageGroup=null;
	/**
	 * The selected index is sent as the age code, so "16 - 22" sends "1".
	 */
	private String[] ageOptions={"< 16","16 - 22","22 - 30","30 - 40","> 40"};
	private ChoiceGroup genderGroup=null;
	private String[] genderOptions= new String[2];
	public String ageCode=null;
	public String genderCode=null;
	public String provinceCode=null;
	/**
	 * Saved when a reply is shown with no results form visible; dismissing the last queued reply
	 * goes back here.
	 */
	private Displayable returnScreen=null;
	public FingerResultScreen(){
		addCommand=new Command(KQQMIDlet.strings.addCommand,Command.SCREEN,2);
		prevCommand=new Command(KQQMIDlet.strings.previousCommand,Command.SCREEN,2);
		nextCommand=new Command(KQQMIDlet.strings.nextCommand,Command.SCREEN,1);
		dismissCommand=new Command(KQQMIDlet.strings.backCommand,Command.BACK,3);
		okCommand=new Command(KQQMIDlet.strings.okCommand,Command.OK,1);
		backCommand=new Command(KQQMIDlet.strings.backCommand,Command.BACK,3);
	}
    public void showSettings(){
		// Built once; later calls reuse the form and keep earlier selections.
		if(settingsForm==null){
			genderOptions[0]=KQQMIDlet.strings.maleOption;
			genderOptions[1]=KQQMIDlet.strings.femaleOption;
			provinceGroup=new ChoiceGroup(KQQMIDlet.strings.selectProvinceTitle,ChoiceGroup.POPUP,KQQMIDlet.strings.provinceNames,null);
			ageGroup=new ChoiceGroup(KQQMIDlet.strings.selectAgeTitle,ChoiceGroup.POPUP,ageOptions,null);
			genderGroup=new ChoiceGroup(KQQMIDlet.strings.selectGenderTitle,ChoiceGroup.POPUP,genderOptions,null);
			Item[] items={provinceGroup,ageGroup,genderGroup};
			settingsForm=new Form(KQQMIDlet.strings.findCommand,items);
			settingsForm.addCommand(okCommand);
			settingsForm.addCommand(backCommand);
			settingsForm.setCommandListener(this);
		}
		KQQMIDlet.display.setCurrent(settingsForm);
    }
	private void showRecord(int index)
	{
		// currentIndex is updated even when the method returns early without building a form.
		currentIndex=index;
		if(index>=records.size()) return;
		int recordIndex=index*recordSize;
		// A new form on each call, so commands and the listener are attached again every time.
		resultForm=new Form(KQQMIDlet.strings.searchResultTitle);
		resultForm.addCommand(addCommand);
		resultForm.addCommand(prevCommand);
		resultForm.addCommand(nextCommand);
		resultForm.addCommand(dismissCommand);
		resultForm.setCommandListener(this);
		int fc=((Integer)records.elementAt(recordIndex++)).intValue();
		Image image=Image.createImage(KQQMIDlet.listCanvas.iconSet.getHeadIcon(fc,10));
		ImageItem imgIcon=new ImageItem(null,image,ImageItem.LAYOUT_NEWLINE_AFTER|ImageItem.LAYOUT_LEFT,null);
		resultForm.append(imgIcon);
		StringBuffer buff = new StringBuffer();
		// Starts at 1 because entry 0 was the icon; the other five entries become one text line
		// each.
		for (int i = 1; i < recordSize; i++) {
				buff.append((String) records.elementAt(recordIndex++)+"\n");
		}	
		resultForm.append(buff.toString());
	}
	public synchronized void commandAction(Command c,Displayable d)
	{
		try
		{
			if(c==addCommand)
			{
				// Opens add-friend for the UN value of the record on screen.
				KQQMIDlet.addContactForm.openWithNumber(
					resultForm,(String)records.elementAt(currentIndex*recordSize+idOffset));
			}
			else if(c==prevCommand){
				// Wraps around: with 3 records held, prev from 0 shows record 2 and next from 2 shows
				// record 0.
				currentIndex--;
				if (currentIndex < 0)
				currentIndex = records.size() / recordSize - 1;
				showRecord(currentIndex);
				KQQMIDlet.display.setCurrent(resultForm);
			}
			else if(c==nextCommand){
				currentIndex++;
				if (currentIndex >= records.size() / recordSize)
				currentIndex = 0;
				showRecord(currentIndex);
				KQQMIDlet.display.setCurrent(resultForm);
			}
			else if(c==dismissCommand){
				// Drops the reply just dismissed; if another is queued it is parsed and shown in
				// its place.
				if( pendingResults.size()>0 )pendingResults.removeElementAt(0);
				if( pendingResults.size()>0 )handleResponse((String)pendingResults.elementAt(0));
				else KQQMIDlet.display.setCurrent(returnScreen);
			}
			else if(c==backCommand){
				KQQMIDlet.settings.goBack();
			}
			else if(c==this.okCommand){
			// Shifts the province index: index 0 sends "2", 31 sends "33", 32 sends "0" and 33
			// sends "1".
			provinceCode = Long.toString((provinceGroup.getSelectedIndex()+2)%34);
			ageCode = Long.toString(ageGroup.getSelectedIndex());
			// Gender index follows genderOptions order: 0 male, 1 female.
			genderCode = Long.toString(genderGroup.getSelectedIndex());
			// Results arrive later through handleResult, so the main screen and a notice are shown
			// first.
			Heartbeat.showMainScreen();
			KQQMIDlet.session.fetchProfile(ageCode,genderCode,provinceCode,this);
			KQQMIDlet.listCanvas.showMessage(KQQMIDlet.strings.requestSentNotice);
		}

	  }catch(Exception e)
		{
		  	QqRecordTools.log("error in finger-commandAction");
			QqRecordTools.logException(e);
		}
	}
	public void handleResponse(String response){
        String sn=null;
        String un=null;
        String nk=null;
        String ag=null;
        String sx=null;
        String pv=null;
        String fc=null;
        int unCount=0;
        int nkCount=0;
        int agCount=0;
        int sxCount=0;
        int pvCount=0;
        int fcCount=0;
		sn=QqRecordTools.getQueryParam("SN",response);
		un=QqRecordTools.getQueryParam("UN",response);
		nk=QqRecordTools.getQueryParam("NK",response);
		ag=QqRecordTools.getQueryParam("AG",response);
		sx=QqRecordTools.getQueryParam("SX",response);
		pv=QqRecordTools.getQueryParam("PV",response);
		fc=QqRecordTools.getQueryParam("FC",response);
		try{
				// A missing or non-numeric SN makes pageCount 0, which leads to the log branch
				// below.
				pageCount=Integer.parseInt(sn);
			}
		catch(NumberFormatException nfe){
			        pageCount=0;
					QqRecordTools.log("error in finger-doNextResult:wrong numberformat");
					QqRecordTools.logException(nfe);
			    }
	    if(pageCount>0)
		{
			String[]uns=new String[pageCount];
		    // Each list must split into exactly pageCount items; any mismatch returns before
		    // records is cleared, so the old profiles stay.
		    unCount=QqRecordTools.splitCsv(uns,un);
		    if(pageCount!=unCount){
				QqRecordTools.log("finger return  wrong number-UN:"+sn+""+unCount);
				return;
			}
			String[]nks=new String[pageCount];
		    nkCount=QqRecordTools.splitCsv(nks,nk);
			if(pageCount!=nkCount){
				QqRecordTools.log("finger return  wrong number-NK:"+sn+""+nkCount);
				return;
			}
			String[]ags=new String[pageCount];
	 	    agCount=QqRecordTools.splitCsv(ags,ag);
		   	if(pageCount!=agCount){
				QqRecordTools.log("finger return  wrong number-AG:"+sn+""+agCount);
				return;
			}
			String[]sxs =new String[pageCount];
		    sxCount=QqRecordTools.splitCsv(sxs ,sx);
		    if(pageCount!=sxCount){
				QqRecordTools.log("finger return  wrong number-SX:"+sn+""+sxCount);
				return;
			}
			String[]pvs=new String[pageCount];
			pvCount=QqRecordTools.splitCsv(pvs,pv);
		   	if(pageCount!=pvCount){
				QqRecordTools.log("finger return  wrong number-PV:"+sn+""+pvCount);
				return;
			}
			String[]fcs=new String[pageCount];
		    fcCount=QqRecordTools.splitCsv(fcs,fc);
		    if(pageCount!=fcCount){
				QqRecordTools.log("finger return  wrong number-FC:"+sn+""+fcCount);
				return;
			}
			// Cleared only after all six lists have passed their count checks.
			records.removeAllElements();
			for(int i=0;i<pageCount;i++)
			{  
				Integer ifc;
				try{
				   ifc= Integer.valueOf(fcs[i]);
				}catch(NumberFormatException nfe){
					 // A bad icon number falls back to 0, so the profile is still shown.
					 ifc=new Integer(0);
					 QqRecordTools.log("error in finger-doNextResult:wrong numberformat of fc");
					 QqRecordTools.logException(nfe);
					}
				records.addElement(ifc);//图标
			   	records.addElement(QqRecordTools.urlDecode(nks[i]));
			   	records.addElement(uns[i]);//用来提供详细信息用
				// SX "0" gives the male label; any other value gives the female label.
				if(sxs[i].equals("0")) records.addElement(KQQMIDlet.strings.maleLabel);
				else records.addElement(KQQMIDlet.strings.femaleLabel);
				records.addElement(KQQMIDlet.strings.ageLabel+ags[i]);
			   	records.addElement(KQQMIDlet.strings.regionLabel+QqRecordTools.urlDecode(pvs[i]));
			}
				showRecord(0);
				KQQMIDlet.display.setCurrent(resultForm);
		   }
		else
		{
				QqRecordTools.log("fingererror-wrongresponse："+response);
		}
		
}
    public synchronized void handleResult(String url,String param){
     	// CMD is upper-cased before comparison, so its case does not matter; RES must be exactly
     	// "0".
     	String cmd = QqRecordTools.getQueryParam("CMD",param).toUpperCase();
		String res = QqRecordTools.getQueryParam("RES",param);
		try
		{
			if (cmd.equals("FINGER") && res.equals("0"))
			{
				pendingResults.addElement(param);
				// While a results form is shown, a new reply just waits in the queue until dismiss
				// reaches it.
				if(resultForm==null || !resultForm.isShown()){
					// None of the earlier queued replies is on screen now: this one takes the head.
					while( pendingResults.size()>1 )pendingResults.removeElementAt(0);
					returnScreen=KQQMIDlet.instance.getCurrentNonAlert();	
					this.handleResponse(param);
				}
			}
			else if (res.equals("20"))
			{
			   KQQMIDlet.instance.logout(true);
			}
		}
		catch(NumberFormatException e)
		{
			QqRecordTools.log("fingererror-wrongnum！");
			QqRecordTools.logException(e);
		}
		catch(Exception e){
			QqRecordTools.log("fingererror-exception");
			QqRecordTools.logException(e);
		}
	 }
	public void handleHttpError( String url,String message )
	{
		// Only logged; the queue and the screen are left as they were.
		QqRecordTools.log("error in Finger-handleHttpError"+message);
	}
}
