/*
 * Runs a three-step friend search: the user picks a region, an age range and a gender from
 * implicit lists, then the criteria are sent through the session with this object as listener.
 * Successful replies are queued, and one is parsed into a flat vector of six strings per person
 * when no result form is showing. The result form shows one person at a time, and its commands
 * page with wraparound, open an add-contact form with that person's number, or dismiss the page
 * and parse the next queued reply. The stage field ties list selections and back steps to the list
 * on screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class FriendSearch implements CommandListener, ResponseListener
{

	public Command backCommand=null ;
	public Command nextCommand=null ;
	public Command selectCommand=null ;
	public Command okCommand=null ;
	public Command dismissCommand=null ;
	
	/**
	 * Flat list of six entries per person: the bare number first, then five display lines.
	 */
	private Vector results=new Vector() ;
	/**
	 * Queue of raw reply strings; the head is the reply whose results are shown, and dismissing
	 * drops it.
	 */
	private Vector pendingResponses=new Vector() ;

	public int pageIndex ;
	/**
	 * Holds the person count read from the SN parameter, or zero when that is not a number.
	 */
	public int pageCount ;
	
	/**
	 * Current list: 0 region, 1 age, 2 gender; set only through showList.
	 */
	private int stage=0 ;
	
	private Form resultForm=null ;
	private List regionList=null ;
	private List ageList=null ;
	private String[] ageRanges={"< 16", "16 - 22", "22 - 30", "30 - 40", "> 40"} ;
	private List genderList=null ;
	private String[] genderOptions=new String[2] ;

	public String ageRange=null ;
	public String gender=null ;
	public String region=null ;
    
    /**
     * Builds the commands and the three lists once; each list uses okCommand as its back step and
     * sends its events to this object.
     */
    public FriendSearch()
    {
    	backCommand=new Command(KQQMIDlet.strings.addCommand , Command.SCREEN , 2) ;
    	nextCommand=new Command(KQQMIDlet.strings.previousCommand , Command.SCREEN , 2) ;
    	selectCommand=new Command(KQQMIDlet.strings.nextCommand , Command.SCREEN , 1) ;
    	okCommand=new Command(KQQMIDlet.strings.backCommand , Command.BACK , 3) ;
    	dismissCommand=new Command(KQQMIDlet.strings.backCommand , Command.BACK , 3) ;
    	
    	genderOptions[0]=KQQMIDlet.strings.maleLabel ;
    	genderOptions[1]=KQQMIDlet.strings.femaleLabel ;
    	
    	regionList=new List(KQQMIDlet.strings.selectProvinceTitle , List.IMPLICIT , KQQMIDlet.strings.provinceNames , null) ;
    	regionList.addCommand(okCommand) ;
    	regionList.setCommandListener(this) ;
    	
    	ageList=new List(KQQMIDlet.strings.selectAgeTitle , List.IMPLICIT , ageRanges , null) ;
    	ageList.addCommand(okCommand) ;
    	ageList.setCommandListener(this) ;
    	
    	genderList=new List(KQQMIDlet.strings.selectGenderTitle , List.IMPLICIT , genderOptions , null) ;
    	genderList.addCommand(okCommand) ;
    	genderList.setCommandListener(this) ;
    }	
    
	/**
	 * Starts a new search at the region list; earlier selections stay until they are overwritten.
	 */
	public final void resetSearch()
	{
		stage = 0 ;
		showList(0) ;
	}
	
	private void showResult(int index)
	{
		pageIndex=index ;
		
		// Returns without building a form when the index is not below the vector size, so
		// resultForm keeps its earlier value.
		if (pageIndex >= results.size())
		{
			return ;
		}
		
		// each result takes 6 entries: number followed by 5 display lines
		int startIndex=pageIndex * 6 ;
		
		resultForm = new Form(KQQMIDlet.strings.searchResultTitle) ;
		resultForm.addCommand(backCommand) ;
		resultForm.addCommand(nextCommand) ;
		resultForm.addCommand(selectCommand) ;
		resultForm.addCommand(dismissCommand) ;
		resultForm.setCommandListener(this) ;
		
		// Skips the number entry: for index 2, startIndex is 12 and entries 13 to 17 are appended.
		for (int i=1; i<6; i++)
		{
			resultForm.append((String) results.elementAt(startIndex+i)) ;
		}
	}
	
    /**
     * Dispatches on command identity; any exception raised in a branch is caught and dropped,
     * leaving fields as set so far.
     */
    public final synchronized void commandAction(Command cmd , Displayable d)
    {
    try
    {    	
    	if (cmd == List.SELECT_COMMAND)
    	{
    		switch(stage)
    		{
    			case 0:
    				// map list index to region code
    				region = Long.toString((regionList.getSelectedIndex() + 2) % 34) ;
    				showList(1) ;
    				break ;
    			case 1:
    				ageRange = Long.toString(ageList.getSelectedIndex()) ;
    				showList(2) ;
    				break ;
    			case 2:
    				// Age and gender are sent as list indexes in text, so the male label at index
    				// 0 sends 0.
    				gender = Long.toString(genderList.getSelectedIndex()) ;
    				Heartbeat.showMainScreen() ;
					// The reply arrives later through handleResult, which shows the results.
					KQQMIDlet.session.fetchProfile(ageRange , gender , region , this) ;
    				break ;
    		}
    	}
    	else
    	if (cmd == backCommand)
    	{
    		// Entry pageIndex * 6 holds the bare number; resultForm is passed along with it.
    		KQQMIDlet.addContactForm.openWithNumber(resultForm , (String) results.elementAt(pageIndex * 6)) ;
    	}
    	else
    	if (cmd == nextCommand)
    	{
    		// Steps back with wraparound: with 18 entries, page 0 becomes -1 and then 18 / 6 - 1 =
    		// 2.
    		pageIndex-- ;
    		if (pageIndex < 0)
    		{
    			pageIndex = results.size() / 6 - 1 ;
    		}
    		showResult(pageIndex) ;
    		KQQMIDlet.display.setCurrent(resultForm) ;
    	}
    	else
    	if (cmd == selectCommand)
    	{
    		// Steps forward with wraparound: with 18 entries, page 2 becomes 3, which reaches 18 /
    		// 6, so it resets to 0.
    		pageIndex++ ;
    		if (pageIndex >= results.size() / 6)
    		{
    			pageIndex = 0 ;
    		}
    		showResult(pageIndex) ;
    		KQQMIDlet.display.setCurrent(resultForm) ;
    	}
    	else
    	if (cmd == okCommand)
    	{
    		// Steps back one list per stage; from the region list it leaves through settings.
    		switch(stage)
    		{
    			case 0:
    				KQQMIDlet.settings.goBack() ;
    				break ;
    			case 1:
    				showList(0) ;
    				break ;
    			case 2:
    				showList(1) ;
    				break ;
    		}
    	}
    	else
    	if (cmd == dismissCommand)
    	{
    		// Drops the reply just viewed and, if another is queued, parses it, which shows its
    		// first person.
    		Heartbeat.showMainScreen() ;
    		if (pendingResponses.size() > 0)
    		{
    			pendingResponses.removeElementAt(0) ;
    		}
    		if (pendingResponses.size() > 0)
    		{
	    		String response=(String) pendingResponses.elementAt(0) ;
				parseResultList(response) ;
			}
    	}
    }
    catch(Exception e)
    {
    }
    }
    
    private void showList(int stage)
    {
    	// Storing the stage first makes the next SELECT read the matching list; values other than
    	// 0 to 2 change the stage but show nothing.
    	this.stage = stage ;
    	
    	switch(this.stage)
    	{
    		case 0:
    			KQQMIDlet.display.setCurrent(regionList) ;
    			break ;
    		case 1:
    			KQQMIDlet.display.setCurrent(ageList) ;
    			break ;
    		case 2:
    			KQQMIDlet.display.setCurrent(genderList) ;
    			break ;
    	}
    }
    
    private void parseResultList(String params)
    {
    	// Every parameter but SN is split by splitCsv into one item per person.
    	String numberList=StorageUtil.getQueryParam("SN" , params) ;
    	String uinList=StorageUtil.getQueryParam("UN" , params) ;
    	String nameList=StorageUtil.getQueryParam("NK" , params) ;
    	String ageList=StorageUtil.getQueryParam("AG" , params) ;
    	String genderList=StorageUtil.getQueryParam("SX" , params) ;
    	String regionList=StorageUtil.getQueryParam("PV" , params) ;
    	
		try
		{
			pageCount = Integer.parseInt(numberList) ;
		}
		catch (NumberFormatException e)
		{
			pageCount=0 ;
		}

    	if (pageCount > 0) 
    	{
			// the number list can not hold more entries than it has characters plus one
			int maxCount=(uinList == null) ? 1 : uinList.length() + 1 ;
			if (pageCount > maxCount)
			{
				return ;
			}

			String[] uins=new String[pageCount] ;
			int count=StorageUtil.splitCsv(uins , uinList) ;
			// Each list must yield exactly pageCount items; a mismatch abandons the reply before
			// results is touched.
			if (pageCount != count)
			{
				return ;
			}

			String[] usernames=new String[pageCount] ;
			count=StorageUtil.splitCsv(usernames , nameList) ;
			if (pageCount != count)
			{
				return ;
			}

			String[] ages=new String[pageCount] ;
			count=StorageUtil.splitCsv(ages , ageList) ;
			if (pageCount != count)
			{
				return ;
			}

			String[] genders=new String[pageCount] ;
			count=StorageUtil.splitCsv(genders , genderList) ;
			if (pageCount != count)
			{
				return ;
			}
			
			String[] regions=new String[pageCount] ;
			count=StorageUtil.splitCsv(regions , regionList) ;
			if (pageCount != count)
			{
				return ;
			}
			
			// Old results are cleared only after every list has passed its check.
			results.removeAllElements() ;
			
			for (int i=0; i<pageCount; i++)
			{
				results.addElement(uins[i]) ;
				results.addElement(StorageUtil.urlDecode(usernames[i]) + "\n") ;
				results.addElement("QQ " + uins[i] + "\n") ;
				// Gender text 0 shows the male label; any other value shows the female label.
				if (genders[i].equals("0"))
				{
					results.addElement(KQQMIDlet.strings.maleLabel + "\n") ;
				}
				else
				{
					results.addElement(KQQMIDlet.strings.femaleLabel + "\n") ;
				}
				results.addElement(KQQMIDlet.strings.ageLabel + ages[i] + "\n") ;
				results.addElement(KQQMIDlet.strings.regionLabel + StorageUtil.urlDecode(regions[i])) ;
			}
			
			showResult(0) ;
			KQQMIDlet.display.setCurrent(resultForm) ;
		}
    }
	
	public final synchronized void handleResult(String url , String params)
	{
		// Upper-casing lets FINGER match in any case; only FINGER replies with RES 0 are kept.
		String command=StorageUtil.getQueryParam("CMD" , params).toUpperCase() ;
			
		String responseCode=StorageUtil.getQueryParam("RES" , params) ;
		try
		{
			if (command.equals("FINGER"))
			{
				if (responseCode.equals("0"))
				{
					// Every successful reply is queued, but it is parsed at once only when no
					// result form is on screen; otherwise it waits for dismissCommand.
					pendingResponses.addElement(params) ;
					
					if ((resultForm == null) || (!resultForm.isShown()))
					{
						// none of the earlier queued replies is on screen now: this one takes the head
						while (pendingResponses.size() > 1) pendingResponses.removeElementAt(0) ;
						parseResultList(params) ;
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Transport errors are ignored, leaving the queue and screens unchanged.
	 */
	public final void handleHttpError(String url, String message)
	{}
}
