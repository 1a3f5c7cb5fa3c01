/**
 * Holds the application's user-visible texts as public fields, filled for one of three languages:
 * English, Simplified Chinese or Traditional Chinese. The constructor reads the device locale
 * property and maps it to index 0, 1 or 2. It stores that index in localeIndex and calls
 * applyLocale, which overwrites the fields with literals and newly built arrays for that index.
 * Callers read the fields directly. Several English values begin or end with spaces, newlines or
 * colons that the Chinese values lack, which matters wherever the texts are concatenated with
 * names or numbers.
 */
public class LocaleStrings {
    /** 当前语言区域索引，0=English, 1=简体中文, 2=繁体中文 */
    public int localeIndex;

    // ===== 通用 =====
    public String[] provinceNames = null;

    public String addFailedText = null;// "添加失败"/"Add failed"
    public String addSelfError = null;// "不可以添加自己为好友。"/"Can't add yourself."
    public String addUserOkText = null;// "添加好友成功"/"Add User OK"
    public String advancedCommand = null;// "设置"/"Advanced"
    /**
     * Multi-line text with its line breaks written as \n inside the literal: nine lines in the
     * English case and ten in each Chinese case.
     */
    public String aboutBody = null;
    public String aboutTitle = null;
    public String acceptCommand = null;// "同意"/"Accept"
    public String addCommand = null;// "加为好友"/"Add"

    public String addFriendCommand = null;// "按号码添加"/"Add Friend"
    public String addRequestText = null;// "添加你为好友"/" wants to add you on his/her Friend List."
    public String addToFriendListCommand = null;// "加为好友"/"Add to Friend List"
    public String addToIgnoreListCommand = null;// "加入黑名单"/"Add to IgnoreList"
    public String ageLabel = null;// "年龄 "/"Age "
    public String alreadyFriendText = null;// "已经是你的好友"/" is already in your Friend List!"
    public String attachedMessageLabel = null;// "附加消息"/"Attached Message:"
    public String authorizeRequiredText = null;// "需要你的身份认证"/" needs first authorize your request."

    public String authPassedText = null;// "通过了你的认证"/" has passed your authorization."
    public String authRejectedText = null;// "拒绝了你的认证"/" has rejected your request."
    public String authRequestText = null;// "请求你通过认证\n"/" requests your authorization.\n"
    public String awayStatus = null;// "离开"/"Away"
    public String backCommand = null;// "返回"/"Back"

    public String buddyDetailsCommand = null;// "用户信息"/"Buddy details"
    public String buddyManagerTitle = null;// "好友管理"/"Buddy Manager"
    public String cancelCommand = null;// "取消"/"Cancel"
    /**
     * Unlike aboutBody, this text contains no \n in any locale, so it is one unbroken paragraph.
     */
    public String chargeDescriptionBody = null;

    public String chargeDescriptionTitle = null;// "资费说明"/"Charge Description"
    public String chooseEmoticonCommand = null;// "选择表情"/"Choose emoticons"
    public String connectingText = null;// "正在登录中，请稍候..."/"Connecting...please wait..."
    public String connectionErrorText = null;// "网络连接失败，请查看手机网络情况，并重新登录。"/"Can't establish connection. Please check your mobile phone network status and try to reconnect."
    public String continueCommand = null;// "继续"/"Continue"
    /**
     * A question stem with nothing after the verb. The English value ends in a space and the
     * Chinese ones end right after the verb. For example, stem + "12345" + questionMark gives "Are
     * you sure to delete 12345?" in English and "确定要从黑名单中删除12345吗?" in case 1.
     */
    public String confirmDeleteIgnoredText = null;
    public String confirmDeleteMessageText = null;

    public String confirmExitText = null;// "确定要退出吗？"/"Are you sure to exit?"
    public String confirmIgnorePrompt = null;// "确定要添加到黑名单并删除吗？"/"Are you sure to delete and add to IgnoreList?"
    public String deletedText = null;// "删除好友成功"/"Deleted"
    public String deleteCommand = null;// "删除"/"Delete"
    public String deleteFromGroupCommand = null;// "从该组删除"/"Delete"
    public String detailHelpHint = null;
    public String disconnectedText = null;// "目前网络信号不好，与服务器的连接中断。"/"Disconnected from the servers, please check the network status."
    public String disconnectedTitle = null;// "连接中断"/"Disconnected"
    public String emptyFriendListText = null;// "您现在没有任何好友"/"Friend list empty"
    public String emptyHistoryText = null;// "您的聊天记录为空。"/"Message history is empty"
    public String emptyMessageError = null;// "不可以发送空消息!"/"Cannot send empty message"
    public String erasedText = null;// "登录信息已清除"/"Erased"
    public String exitCommand = null;// "退出"/"Exit"
    public String femaleLabel = null;// "女"/"Female"
    public String femaleOption = null;// "女"/"Female"
    public String findCommand = null;// "查找"/"Find"
    /**
     * Each key hint in this group (firstLastKeysHint, hashKeyHint, okKeyHint, pageKeysHint,
     * readSystemMessageHint, skipToSenderHint, starKeyHint) names digit or symbol keys inside its
     * text. The same key numbers also appear in instructionsBody and shortcutHelpText, so a
     * changed key mapping has to be edited in all of them, in each of the three cases.
     */
    public String firstLastKeysHint = null;
    public String getInfoCommand = null;// "查看资料"/"GetInfo"
    public String helpCommand = null;// "帮助"/"Help"
    public String hashKeyHint = null;
    public String ignoreAllText = null;// "拒绝添加任何人为好友"/" ignores all requests from others."
    public String ignoreListEmptyText = null;// "您的黑名单为空"/"The list of Ignored Contacts is empty!"

    public String ignoreListFullText = null;// "您的黑名单已满"/"The list of Ignored Contacts is full!"
    public String ignoredContactsTitle = null;// "黑名单"/"Ignored Contacts"
    public String inIgnoreListError = null;// "该用户在黑名单中，请先从黑名单中删除。"/"The user in IgnoreList, Please delete from IgnoreList first."
    /**
     * One long literal per locale with no line breaks. The English value covers keys 1 to 6, * and
     * #, while the Chinese values also describe the select, up/down and left/right keys.
     */
    public String instructionsBody = null;
    public String instructionsTitle = null;// "操作说明"/"Instructions"
    public String invalidQqNumberText = null;// "无效的QQ号码"/"Invalid QQ number"
    public String invisibleStatus = null;// "隐身"/"Invisible"
    public String linkCommand = null;// "连接"/"Link"
    public String loginCommand = null;// "登录"/"Login"

    public String loginFailedText = null;// "登录失败"/"Login failed"
    public String loginRetryText = null;// "登录失败，请重新登录。"/"Login failed, please try again."
    public String loginTitle = null;// "登录"/"Login"
    public String logoutProcessingText = null;// "正在退出程序，\n请稍候..."/"Logout is processing, please wait..."
    public String maleLabel = null;// "男"/"Male"
    public String maleOption = null;// "男"/"Male"
    public String mainMenuTitle = null;// "主菜单"/"Options"
    public String messageHistoryCommand = null;// "聊天记录"/"Message History"
    public String messageHistoryTitle = null;// "聊天记录"/"Message History"
    public String messageSentText = null;// "发送成功"/"Message Sent"
    public String moveToFriendListPrompt = null;// "需要将该用户移动到好友组吗？"/"Move the User to Friend List?"
    public String myFriendsGroupLabel = null;// "我的好友"/"My Friends"
    public String myFriendsTitle = null;// "我的好友"/"My Friends"
    public String myStateCommand = null;// "我的状态"/"My State"
    public String nextCommand = null;// "下一页"/"Next"
    public String nicknameLabel = null;// "昵称 "/"Nickname "
    public String numberLabel = null;// "号码 "/"Number "
    public String okKeyHint = null;
    public String okCommand = null;// "确定"/"Ok"
    public String onlineStatus = null;// "上线"/"Online"

    public String onlinesGroupLabel = null;// "在线好友"/"Onlines"
    public String operationTipsTitle = null;// "操作提示"/"Operation Tips"
    public String optionsTitle = null;// "菜单"/"Options"
    public String pageKeysHint = null;
    public String passwordLabel = null;// "QQ密码"/"Password:"
    public String personalInfoCommand = null;// "个人资料"/"Personal Info"
    public String problemText = null;// "错误，请重试。"/"Problem has been encountered, please try again."
    public String previousCommand = null;// "上一页"/"Previous"
    /**
     * Closes a question built from a stem and a name. English adds only "?", while the Chinese
     * forms add the question particle as well, and the Chinese stems do not contain it.
     */
    public String questionMark = null;// "吗?"/"?"
    public String qqFunTitle = null;// "QQ乐园"/"QQ Fun"
    public String qqHelpTitle = null;// "QQ说明"/"QQ Help"
    public String qqLabel = null;// "移动QQ"/"QQ"
    public String qqNumberLabel = null;// "QQ号码"/"QQ Number:"
    public String readMessageCommand = null;// "读取消息"/"Read Message"
    public String readSystemMessageHint = null;
    public String regionLabel = null;// "地区 "/"Region "
    public String rejectCommand = null;// "拒绝"/"Reject"
    public String replyCommand = null;// "回复"/"Reply"
    public String requestSentNotice = null;// "命令已发出，请等候..."/"Your request has been sent, please wait..."
    public String requestSentText = null;// "请求已发出"/"Request sent"
    public String retryCommand = null;// "重登录"/"Retry"
    public String savePasswordLabel = null;// "记住密码"/"Save"
    public String searchResultTitle = null;// "查询结果"/"Search Result"
    public String sendCommand = null;// "发送"/"Send"
    public String selectAgeTitle = null;// "选择年龄段"/"Select Age"

    public String selectGenderTitle = null;// "选择性别"/"Select Gender"
    public String selectProvinceTitle = null;// "选择省份"/"Select Province"
    public String sendFailedText = null;// "发送失败"/"Send failed"
    public String sendMessageCommand = null;// "发送消息"/"Send Message"
    public String sendMessageTitle = null;// "发送消息"/"Send Message"
    /**
     * In the Chinese cases this hint and readSystemMessageHint open with a new-message notice
     * before naming the key. The English texts only name the key.
     */
    public String skipToSenderHint = null;
    public String skinSetting = null;// "皮肤"/"Skin"
    /**
     * Four color names per locale in one fixed order, so a stored skin index names the same
     * position under any language. For example, index 2 is "Apple Color", "苹果绿" or "蘋果綠".
     */
    public String skinColorNames[] = null;
    public String soundSetting = null;// "声音"/"Sound"
    public String soundOnLabel = null;// "开"/"On"
    public String soundOffLabel = null;// "关"/"Off"
    // 以下备用字段在 applyLocale 中均未赋值
    public String spareTextOne = null;
    public String spareTextTwo = null;
    public String spareTextThree = null;
    public String spareTextFour = null;
    public String spareTextFive = null;
    public String strangersGroupLabel = null;// "陌生人"/"Strangers"
    public String startCommand = null;// "开始"/"Start"
    public String subscribeCommand = null;// "开通"/"Subscribe"
    public String systemMessageTitle = null;// "系统消息"/"System Message"
    public String timeoutText = null;// "网络连接超时，请重试。"/"Timeout, please try again."
    /**
     * Counterpart of subscribeCommand: "UnSubscribe" in English and a word meaning close in both
     * Chinese cases.
     */
    public String unsubscribeCommand = null;
    public String useTemplateCommand = null;// "常用语"/"Use template"
    public String userDetailsTitle = null;// "用户资料"/"User Details"
    public String viewMessageCommand = null;// "查看消息"/"View message"

    public String welcomeText = null;// "欢迎使用移动QQ！请输入QQ号码和密码进行登录。\n如果您尚未有QQ号码，请发送短信8801到1700申请，每个号码收费1元。"/"Welcome to Mobile QQ! Please login with QQ number and the password.If you don't have a QQ number,please send SMS 8801 to 1700 to apply. RMB one YUAN will be charged for application of each QQ number. "

    /**
     * Ends with a colon in every locale (full-width in Chinese), so appended text follows it
     * directly. For example, adding "7" gives "The software is on trial,trial days left:7".
     */
    public String trialDaysLeftText = null;
    /**
     * One key per line, joined with \n into eight lines in each locale. The final line has no
     * trailing newline.
     */
    public String shortcutHelpText = null;
    public String shortcutKeyTitle = null;
    public String starKeyHint = null;
    public String wapLaunchWarning = null; //提示跳转
    public String qqPlaceholderText = null;
    public String spareTextSix = null;// 备用字段，未赋值
    /**
     * The five verification texts starting here are assigned in each of the three cases, so none
     * of them stays null after applyLocale runs for index 0, 1 or 2.
     */
    public String verifyTitle = null;
    public String verifyPromptText = null;
    public String verifyQuitText = null;
    public String verifyFailedText = null;
    public String emptyVerifyCodeError = null;
    /**
     * Chooses the language once from the device and fills the fields at once through applyLocale,
     * so an instance is readable as soon as construction returns.
     */
    public LocaleStrings() {
        // microedition.locale is the MIDP system property for the device locale.
        // System.getProperty returns null when the device does not define it.
        String locale = System.getProperty("microedition.locale");
        // A missing property falls back to Simplified Chinese, the same result as an explicit
        // "zh-CN".
        if (locale == null) {
            localeIndex = 1;
            applyLocale(localeIndex);
        } else if (locale.equals("zh-CN") || locale.equals("zh_CN") || locale.equals("zh")) {
            // The exact Simplified forms are tested before the prefix test below. Without that
            // order, "zh-CN" would also match startsWith("zh") and land on index 2.
            localeIndex = 1;
            applyLocale(localeIndex);
        } else if (locale.startsWith("zh")) {
            // Any other value starting with lower-case "zh", such as "zh-TW" or "zh-HK", selects
            // Traditional Chinese.
            localeIndex = 2;
            applyLocale(localeIndex);
        } else {
            // Every other value selects English. This includes "en-US" and upper-case forms such
            // as "ZH-CN", because equals and startsWith compare case-sensitively.
            localeIndex = 0;
            applyLocale(localeIndex);
        }
    }

    /**
     * Assigns the literals of the chosen language to the text fields. Arrays are allocated anew on
     * each call, so a reference to provinceNames, skinColorNames or quickReplies taken before a
     * later call still holds the old language. localeIndex is not updated here: calling
     * applyLocale(2) on an instance built with index 1 leaves localeIndex at 1.
     */
    public void applyLocale(int index) {
        // There is no default branch. An index other than 0, 1 or 2 matches no case and assigns
        // nothing, so every field keeps its previous value.
        switch (index) {
            // English. Many values here differ from the Chinese cases by leading or trailing
            // spaces, which show up when they are concatenated with a number or name.
            case 0:
                // Thirty-four province names in a fixed, non-alphabetical order. Cases 1 and 2
                // list the same regions at the same positions, so a stored index survives a
                // language change. For example, index 7 is "Beijing" here and "北京" in both Chinese
                // cases.
                provinceNames = new String[]{"Guangdong", "Sichuan","Liaoning","Hubei", "Zhejiang", "Henan",
                  "Hebei","Beijing", "Jilin","Heilongjiang", "Anhui", "Shandong", "Fujian", "Chongqing",
                  "Shanghai", "Jiangxi", "Shaanxi", "Tianjing", "Guangxi", "Neimenggu", "Shanxi", "Guizhou", "Yunnan",
                  "Hong Kong", "Xinjiang", "Gansu", "Hainan", "Ningxia", "QingHai", "Macao", "Taiwan", "Tibet", "Jiangsu", "Hunan"};
                okCommand = "Ok";
                backCommand = "Back";
                attachedMessageLabel = "Attached Message:";
                // Starts with a space, as do addRequestText, authRequestText, authPassedText,
                // authRejectedText, alreadyFriendText and ignoreAllText in this case. For example,
                // "12345" + authPassedText gives "12345 has passed your authorization.", while
                // case 1 gives "12345通过了你的认证".
                authorizeRequiredText = " needs first authorize your request.";
                messageSentText = "Message Sent";
                getInfoCommand = "GetInfo";
                addCommand = "Add";
                acceptCommand = "Accept";
                rejectCommand = "Reject";
                systemMessageTitle = "System Message";
                addRequestText = " wants to add you on his/her Friend List.";
                // Ends in a newline in all three cases, so anything concatenated after it starts
                // on its own line.
                authRequestText = " requests your authorization.\n";
                authPassedText = " has passed your authorization.";
                authRejectedText = " has rejected your request.";
                qqNumberLabel = "QQ Number:";
                addFailedText = "Add failed";
                alreadyFriendText = " is already in your Friend List!";
                invalidQqNumberText = "Invalid QQ number";
                addUserOkText = "Add User OK";
                ignoreAllText = " ignores all requests from others.";
                cancelCommand = "Cancel";
                qqLabel = "QQ";
                ignoreListFullText = "The list of Ignored Contacts is full!";
                ignoreListEmptyText = "The list of Ignored Contacts is empty!";
                ignoredContactsTitle = "Ignored Contacts";
                // In English this text is identical to confirmDeleteMessageText. The Chinese cases
                // use distinct wording that names the ignore list.
                confirmDeleteIgnoredText = "Are you sure to delete ";
                moveToFriendListPrompt = "Move the User to Friend List?";
                questionMark = "?";
                previousCommand = "Previous";
                nextCommand = "Next";
                maleLabel = "Male";
                femaleLabel = "Female";
                selectProvinceTitle = "Select Province";
                selectAgeTitle = "Select Age";
                selectGenderTitle = "Select Gender";
                searchResultTitle = "Search Result";
                maleOption = "Male";
                femaleOption = "Female";
                // ageLabel, regionLabel, nicknameLabel and numberLabel end in a space in every
                // locale. For example, ageLabel + 25 gives "Age 25" or "年龄 25".
                ageLabel = "Age ";
                regionLabel = "Region ";
                exitCommand = "Exit";
                optionsTitle = "Options";
                myFriendsGroupLabel = "My Friends";
                onlinesGroupLabel = "Onlines";
                strangersGroupLabel = "Strangers";
                emptyFriendListText = "Friend list empty";
                confirmExitText = "Are you sure to exit?";
                userDetailsTitle = "User Details";
                nicknameLabel = "Nickname ";
                numberLabel = "Number ";
                replyCommand = "Reply";
                viewMessageCommand = "View message";
                loginCommand = "Login";
                loginTitle = "Login";
                retryCommand = "Retry";
                startCommand = "Start";
                helpCommand = "Help";
                passwordLabel = "Password:";
                disconnectedTitle = "Disconnected";
                disconnectedText =
                  "Disconnected from the servers, please check the network status.";
                qqHelpTitle = "QQ Help";
                welcomeText =
                  "Welcome to Mobile QQ! Please login with QQ number and the password."
                  + "If you don't have a QQ number,please send SMS 8801 to 1700 to apply. "
                  + "RMB one YUAN will be charged for application of each QQ number. ";
                loginFailedText = "Login failed";
                connectingText = "Connecting...please wait...";
                logoutProcessingText = "Logout is processing, please wait...";
                deleteCommand = "Delete";
                confirmDeleteMessageText = "Are you sure to delete ";
                erasedText = "Erased";
                sendCommand = "Send";
                sendMessageTitle = "Send Message";
                sendFailedText = "Send failed";
                emptyMessageError = "Cannot send empty message";
                deletedText = "Deleted";
                aboutTitle = "About";
                aboutBody =
                  "Mobile QQ Java 2.0.0\nBuild 20050324\nCopyRight 2005\n"
                  + "Sample Soft Co.\nhttp://www.mobilechat.example.\n"
                  + "Phone: \n000-00000000\nemail:\nservice@mobilechat.example";
                chargeDescriptionTitle = "Charge Description";
                chargeDescriptionBody =
                  "Sample Soft QQ is an application based on Mobile network."
                  + " The traffic of incomming and outgoing messages has communications cost. "
                  + "Please consult the local carrier for detailed information about the charge rate. "
                  + "Users may Enable 'Traffic Control' to be aware of the expense.";
                requestSentNotice = "Your request has been sent, please wait...";
                messageHistoryTitle = "Message History";
                emptyHistoryText = "Message history is empty";
                mainMenuTitle = "Options";
                loginRetryText = "Login failed, please try again.";
                connectionErrorText =
                  "Can't establish connection. Please check your mobile phone network status and try to reconnect.";
                continueCommand = "Continue";
                instructionsTitle = "Instructions";
                // A single literal with escaped quotes around the key names and no line breaks.
                instructionsBody =
                  "Now you can start chatting. In the main-screen you can press the * key to toggle the view between showing all your friends or only the currently online friends. You kan press \"2\" to go to the sender of the last message. Press \"3\" to go to the first or \"6\" to go to the last friend. You can press \"1\" to see the previous or \"4\" to see the next page. The \"#\" key toggles the status bar and \"5\" displays the system messages.";
                timeoutText = "Timeout, please try again.";
                problemText = "Problem has been encountered, please try again.";
                addSelfError = "Can't add yourself.";
                confirmIgnorePrompt = "Are you sure to delete and add to IgnoreList?";
                inIgnoreListError = "The user in IgnoreList, Please delete from IgnoreList first.";
                buddyManagerTitle = "Buddy Manager";
                myFriendsTitle = "My Friends";
                findCommand = "Find";
                addFriendCommand = "Add Friend";
                advancedCommand = "Advanced";
                myStateCommand = "My State";
                personalInfoCommand = "Personal Info";
                sendMessageCommand = "Send Message";
                readMessageCommand = "Read Message";
                buddyDetailsCommand = "Buddy details";
                messageHistoryCommand = "Message History";
                deleteFromGroupCommand = "Delete";
                addToFriendListCommand = "Add to Friend List";
                addToIgnoreListCommand = "Add to IgnoreList";
                requestSentText = "Request sent";

                onlineStatus = "Online";
                awayStatus = "Away";
                invisibleStatus = "Invisible";
                soundSetting = "Sound";
                soundOnLabel = "On";
                soundOffLabel = "Off";
                skinSetting = "Skin";
                skinColorNames = new String[]{"Blue", "Purple","Apple Color","Yellow"};
                operationTipsTitle = "Operation Tips";
                savePasswordLabel = "Save";
                // Eight canned replies. Although the field is declared at the end of the class,
                // every field initializer, including quickReplies = null, runs before the
                // constructor body calls applyLocale. This assignment is therefore not reset
                // afterwards.
                quickReplies = new String[] {
                  "Oh", "Really?", "Me too!", "Hello", "Hi, friend!", "Glad to meet you!", "Good Bye!", "I am use Mobile QQ."};
               chooseEmoticonCommand = "Choose emoticons";
               useTemplateCommand = "Use template";

               qqFunTitle = "QQ Fun";
               linkCommand = "Link";
               subscribeCommand = "Subscribe";
               unsubscribeCommand = "UnSubscribe";
               trialDaysLeftText = "The software is on trial,trial days left:";

               // The key order here differs from the Chinese cases. English lists key 5, then 1
               // and 4, then 3 and 6, while case 1 lists 5, then 3 and 6, then 1 and 4.
               shortcutHelpText =
                 "key 5 - Read the income message\n" +
                 "key 1 - Turn to the previous page\nkey 4 - Turn to the next page\n" +
                 "key 3 - Skip to the first friend in the friend list\n" +
                 "key 6 - Skip to the last friend in the friend list\n" +
                 "key * - Switch the display mode: all friends or online friends only\n" +
                 "key # - Display the user's QQ number\n" +
                 "left key - Switch to display Online friends mode";
               detailHelpHint = "Detail see 'Help-Instructions'";
               shortcutKeyTitle = "Shortcut Key";
               skipToSenderHint = "key 2 - Skip to the sender";
               readSystemMessageHint = "key 5 - Read the system message";
               pageKeysHint = "key 1 to the previous and key 4 to next";
               firstLastKeysHint = "key 3  to the first and key 6 to last";
               okKeyHint = "OK key for read the message from this Buddy";
               starKeyHint = "key * Switch display all friends or online friends";
               hashKeyHint = "key # Display the user's QQ number";
           // Despite the shallower indentation, these lines are still inside case 0 and run only
           // for index 0.
           wapLaunchWarning = "This will launch the wap browser after you exit QQ!";
           qqPlaceholderText = "QQQQQQQQQ";
                verifyTitle = "Verification Code";
                verifyPromptText = "Please enter the code shown in the picture:";
                verifyQuitText = "Are you sure to quit the verification?";
                verifyFailedText = "Wrong verification code, please try again.";
                emptyVerifyCodeError = "Please enter the verification code.";
                // Each case ends with break. Without this one, index 0 would fall through into
                // case 1 and finish with every case 1 field in Chinese.
                break;
            // Simplified Chinese, selected for "zh-CN", "zh_CN", "zh" or a missing locale
            // property. Words join without separating spaces, except the field labels, which keep
            // a trailing space.
            case 1:
                // The same 34 regions in the same order as case 0. The three lists share
                // positions, so a new region has to go at the same index in all of them.
                provinceNames = new String[]{"广东", "四川","辽宁","湖北", "浙江", "河南",
                  "河北","北京", "吉林","黑龙江", "安徽", "山东", "福建", "重庆",
                  "上海", "江西", "陕西", "天津", "广西", "内蒙", "山西", "贵州", "云南",
                  "香港", "新疆", "甘肃", "海南", "宁夏", "青海", "澳门", "台湾", "西藏", "江苏", "湖南"};

                okCommand = "确定";
                backCommand = "返回";
                attachedMessageLabel = "附加消息";
                authorizeRequiredText = "需要你的身份认证";
                messageSentText = "发送成功";
                getInfoCommand = "查看资料";
                addCommand = "加为好友";
                acceptCommand = "同意";
                rejectCommand = "拒绝";
                systemMessageTitle = "系统消息";
                addRequestText = "添加你为好友";
                authRequestText = "请求你通过认证\n";
                authPassedText = "通过了你的认证";
                authRejectedText = "拒绝了你的认证";
                qqNumberLabel = "QQ号码";
                addFailedText = "添加失败";
                alreadyFriendText = "已经是你的好友";
                invalidQqNumberText = "无效的QQ号码";
                addUserOkText = "添加好友成功";
                ignoreAllText = "拒绝添加任何人为好友";
                cancelCommand = "取消";
                qqLabel = "移动QQ";
                ignoreListFullText = "您的黑名单已满";
                ignoreListEmptyText = "您的黑名单为空";
                ignoredContactsTitle = "黑名单";
                confirmDeleteIgnoredText = "确定要从黑名单中删除";
                moveToFriendListPrompt = "需要将该用户移动到好友组吗？";
                // Supplies the particle that confirmDeleteIgnoredText and confirmDeleteMessageText
                // leave out: "确定要删除" + "12345" + "吗?" reads "确定要删除12345吗?".
                questionMark = "吗?";
                previousCommand = "上一页";
                nextCommand = "下一页";
                maleLabel = "男";
                femaleLabel = "女";
                selectProvinceTitle = "选择省份";
                selectAgeTitle = "选择年龄段";
                selectGenderTitle = "选择性别";
                searchResultTitle = "查询结果";
                maleOption = "男";
                femaleOption = "女";
                ageLabel = "年龄 ";
                regionLabel = "地区 ";
                exitCommand = "退出";
                optionsTitle = "菜单";
                myFriendsGroupLabel = "我的好友";
                onlinesGroupLabel = "在线好友";
                strangersGroupLabel = "陌生人";
                emptyFriendListText = "您现在没有任何好友";
                confirmExitText = "确定要退出吗？";
                userDetailsTitle = "用户资料";
                nicknameLabel = "昵称 ";
                numberLabel = "号码 ";
                replyCommand = "回复";
                viewMessageCommand = "查看消息";
                loginCommand = "登录";
                loginTitle = "登录";
                retryCommand = "重登录";
                startCommand = "开始";
                helpCommand = "帮助";
                passwordLabel = "QQ密码";
                disconnectedTitle = "连接中断";
                disconnectedText = "目前网络信号不好，与服务器的连接中断。";
                qqHelpTitle = "QQ说明";
                welcomeText =
                  "欢迎使用移动QQ！请输入QQ号码和密码进行登录。\n如果您尚未有QQ号码，请发送短信8801到1700申请，每个号码收费1元。" ;
                loginFailedText = "登录失败";
                connectingText = "正在登录中，请稍候...";
                // Both Chinese cases force a line break after the first clause with \n. The
                // English value has none.
                logoutProcessingText = "正在退出程序，\n请稍候...";
                deleteCommand = "删除";
                confirmDeleteMessageText = "确定要删除";
                erasedText = "登录信息已清除";
                sendCommand = "发送";
                sendMessageTitle = "发送消息";
                sendFailedText = "发送失败";
                emptyMessageError = "不可以发送空消息!";
                deletedText = "删除好友成功";
                aboutTitle = "关于";
                aboutBody =
                  "移动QQ Java 2.0.0\n" +
                  "Build on 20050324\n" +
                  "CopyRight (c) 2005\n" +
                  "Sample Soft Co.\n" +
                  "欢迎访问公司主页\n" +
                  "http://www.mobilechat.example\n"+
                  "服务热线：\n" +
                  "000-00000000\n" +
                  "客户邮箱：\n" +
                  "service@mobilechat.example";
                chargeDescriptionTitle = "资费说明";
                chargeDescriptionBody = "移动QQ是基于移动网络上的应用，其中的流量会产生通信费用，具体资费请询问当地运营公司。";
                requestSentNotice = "命令已发出，请等候...";
                messageHistoryTitle = "聊天记录";
                emptyHistoryText = "您的聊天记录为空。";
                mainMenuTitle = "主菜单";
                loginRetryText = "登录失败，请重新登录。";
                connectionErrorText =
                  "网络连接失败，请查看手机网络情况，并重新登录。";

                continueCommand = "继续";
                instructionsTitle = "操作说明";
                instructionsBody =
                  "当看到有头像闪动的时候，说明有消息到来，您可以按5键快速读取该消息；或者，您可以按2键使焦点快速定位到有消息到来的好友，再按选择键（没有选择键的手机为电话键）读取该消息；您也可以使用上、下键把焦点移动到这个好友，再按选择键读取该消息。1、4键为向上、向下翻页，3、6键快速移动到第一个、最后一个。*键查看全部好友或者在线好友。#键查看自己的QQ号码。左、右键在好友组、陌生人组、黑名单组间切换。";
                timeoutText = "网络连接超时，请重试。";
                problemText = "错误，请重试。";
                addSelfError = "不可以添加自己为好友。";
                confirmIgnorePrompt = "确定要添加到黑名单并删除吗？";
                inIgnoreListError = "该用户在黑名单中，请先从黑名单中删除。";
                buddyManagerTitle = "好友管理";
                myFriendsTitle = "我的好友";
                findCommand = "查找";
                addFriendCommand = "按号码添加";
                advancedCommand = "设置";
                myStateCommand = "我的状态";
                personalInfoCommand = "个人资料";
                sendMessageCommand = "发送消息";
                readMessageCommand = "读取消息";
                buddyDetailsCommand = "用户信息";
                messageHistoryCommand = "聊天记录";
                deleteFromGroupCommand = "从该组删除";
                addToFriendListCommand = "加为好友";
                addToIgnoreListCommand = "加入黑名单";
                requestSentText = "请求已发出";

                onlineStatus = "上线";
                awayStatus = "离开";
                invisibleStatus = "隐身";
                soundSetting = "声音";
                soundOnLabel = "开";
                soundOffLabel = "关";
                skinSetting = "皮肤";
                skinColorNames = new String[] { "海水蓝", "贵族紫", "苹果绿", "沙漠黄" };
                operationTipsTitle = "操作提示";
                savePasswordLabel = "记住密码";
                // Also eight entries, but positions do not match case 0. Index 1 is "好的" here and
                // "Really?" in English, so the same index yields a different reply after a
                // language change. The first entry keeps a trailing space.
                quickReplies = new String[] {
                  "喂 ", "好的", "手机打字比较慢",
                  "是的", "稍等", "很高兴认识你！", "我要下线了，Bye。",
                  "我在用手机软件版的QQ。"
                };
                chooseEmoticonCommand = "选择表情";
                useTemplateCommand = "常用语";

                qqFunTitle = "QQ乐园";

                linkCommand = "连接";
                subscribeCommand = "开通";
                unsubscribeCommand = "关闭";
                // Ends with a full-width colon, so an appended day count follows it directly.
                trialDaysLeftText =
                  "欢迎使用移动QQ，目前该号码的免费试用期天数还剩：";

                shortcutHelpText =
                  "5 键--一键读取消息\n" +
                  "3 键--跳到好友列表的第一个好友处\n6 键--跳到好友列表的最后一个好友处\n" +
                  "1 键--翻到前一页\n4 键--翻到后一页\n" +
                  "* 键--切换显示在线好友/全部好友\n# 键--显示当前登录QQ号码\n" +
                  "左 右键--切换好友分组";

            // Though indented less, this line and those down to the break still belong to case 1
            // and run only for index 1.
            detailHelpHint = "详细：请查看帮助中的操作说明";

            shortcutKeyTitle="快捷键";

            skipToSenderHint = "有新消息！按2键可找到发信人";
            readSystemMessageHint = "有新消息！按5键可读取消息";
            pageKeysHint = "你可以按1键上翻页4键下翻页";
            firstLastKeysHint = "你可以按3键到最前6键到最后";
            okKeyHint = "按OK键可读取该发信人消息";
            starKeyHint = "按*键可以切换显示在线好友/全部好友";
            hashKeyHint = "按#键可以显示当前登录QQ号码";

        wapLaunchWarning = "该功能已经启动wap浏览器,退出QQ后会给出确认提示,选择确认即可登录到相关页面!";
        qqPlaceholderText = "一二三四五六";
                verifyTitle = "验证码";
                verifyPromptText = "请输入图中的验证码：";
                verifyQuitText = "确定要放弃输入验证码吗？";
                verifyFailedText = "验证码错误，请重新输入。";
                emptyVerifyCodeError = "请输入验证码。";

                // Stops case 1 before the Traditional Chinese assignments, which would otherwise
                // overwrite it.
                break;
            // Traditional Chinese, reached for any locale starting with "zh" other than the three
            // Simplified forms. It assigns the fields in the same order as case 1 with traditional
            // characters. Some words differ, such as "功能表" in optionsTitle and mainMenuTitle,
            // where case 1 uses "菜单" and "主菜单".
            case 2:
                // Thirty-four entries at the same positions as cases 0 and 1.
                provinceNames = new String[]{
                  "廣東", "四川","遼寧","湖北", "浙江", "河南",
                  "河北","北京", "吉林","黑龍江", "安徽", "山東",
                  "福建", "重慶", "上海", "江西", "陝西",
                  "天津", "廣西", "內蒙", "山西", "貴州",
                  "雲南", "香港", "新疆", "甘肅", "海南",
                  "寧夏", "青海", "澳門", "臺灣", "西藏",
                  "江蘇", "湖南"};

                okCommand = "確定";
                backCommand = "返回";
                attachedMessageLabel = "附加消息";
                authorizeRequiredText = "需要你的身份認證";
                messageSentText = "發送成功";
                getInfoCommand = "查看資料";
                addCommand = "加為好友";
                acceptCommand = "同意";
                rejectCommand = "拒絕";
                systemMessageTitle = "系統消息";
                addRequestText = "添加你為好友";
                authRequestText = "請求你通過認證\n";
                authPassedText = "通過了你的認證";
                authRejectedText = "拒絕了你的認證";
                qqNumberLabel = "QQ號碼";
                addFailedText = "添加失敗";
                alreadyFriendText = "已經是你的好友";
                invalidQqNumberText = "無效的QQ號碼";
                addUserOkText = "添加好友成功";
                ignoreAllText = "拒絕添加任何人為好友";
                cancelCommand = "取消";
                qqLabel = "移動QQ";
                ignoreListFullText = "您的黑名單已滿";
                ignoreListEmptyText = "您的黑名單為空";
                ignoredContactsTitle = "黑名單";
                confirmDeleteIgnoredText = "確定要從黑名單中刪除";
                moveToFriendListPrompt = "需要將該用戶移動到好友組嗎？";
                questionMark = "嗎?";
                previousCommand = "上一頁";
                nextCommand = "下一頁";
                maleLabel = "男";
                femaleLabel = "女";
                selectProvinceTitle = "選擇省份";
                selectAgeTitle = "選擇年齡段";
                selectGenderTitle = "選擇性別";
                searchResultTitle = "查詢結果";
                maleOption = "男";
                femaleOption = "女";
                ageLabel = "年齡 ";
                regionLabel = "地區 ";
                exitCommand = "退出";
                optionsTitle = "功能表";
                myFriendsGroupLabel = "我的好友";
                onlinesGroupLabel = "在線好友";
                strangersGroupLabel = "陌生人";
                emptyFriendListText = "您現在沒有任何好友";
                confirmExitText = "確定要退出嗎？";
                userDetailsTitle = "用戶資料";
                nicknameLabel = "昵稱 ";
                numberLabel = "號碼 ";
                replyCommand = "回復";
                viewMessageCommand = "查看消息";
                loginCommand = "登錄";
                loginTitle = "登錄";
                retryCommand = "重登錄";
                startCommand = "開始";
                helpCommand = "幫助";
                passwordLabel = "QQ密碼";
                disconnectedTitle = "連接中斷";
                disconnectedText = "目前網路信號不好，與伺服器的連接中斷。";
                qqHelpTitle = "QQ說明";
                welcomeText =
                  "歡迎使用移動QQ！請輸入QQ號碼和密碼進行登錄。\n如果您尚未有QQ號碼，請發送短信8801到1700申請，每個號碼收費1元。" ;
                loginFailedText = "登錄失敗";
                connectingText = "正在登錄中，請稍候...";
                logoutProcessingText = "正在退出程式，\n請稍候...";
                deleteCommand = "刪除";
                confirmDeleteMessageText = "確定要刪除";
                erasedText = "登錄資訊已清除";
                sendCommand = "發送";
                sendMessageTitle = "發送消息";
                sendFailedText = "發送失敗";
                emptyMessageError = "不可以發送空消息!";
                deletedText = "刪除好友成功";
                aboutTitle = "關於";
                aboutBody =
                  "移動QQ Java 2.0.0\n" +
                  "Build on 20050324\n" +
                  "CopyRight (c) 2005\n" +
                  "Sample Soft Co.\n" +
                  "歡迎訪問公司主頁\n" +
                  "http://www.mobilechat.example\n"+
                  "服務熱線：\n" +
                  "000-00000000\n" +
                  "客戶郵箱：\n" +
                  "service@mobilechat.example";
                chargeDescriptionTitle = "資費說明";
                chargeDescriptionBody = "移動QQ是基於移動網路上的應用，其中的流量會產生通信費用，具體資費請詢問當地運營公司。";
                requestSentNotice = "命令已發出，請等候...";
                messageHistoryTitle = "聊天記錄";
                emptyHistoryText = "您的聊天記錄為空。";
                mainMenuTitle = "主功能表";
                loginRetryText = "登錄失敗，請重新登錄。";
                connectionErrorText =
                  "網路連接失敗，請查看手機網路情況，並重新登錄。";

                continueCommand = "繼續";
                instructionsTitle = "操作說明";
                instructionsBody =
                  "當看到有頭像閃動的時候，說明有消息到來，您可以按5鍵快速讀取該消息；或者，您可以按2鍵使焦點快速定位到有消息到來的好友，再按選擇鍵（沒有選擇鍵的手機為電話鍵）讀取該消息；您也可以使用上、下鍵把焦點移動到這個好友，再按選擇鍵讀取該消息。1、4鍵為向上、向下翻頁，3、6鍵快速移動到第一個、最後一個。*鍵查看全部好友或者線上好友。#鍵查看自己的QQ號碼。左、右鍵在好友組、陌生人組、黑名單組間切換。";
                timeoutText = "網路連接超時，請重試。";
                problemText = "錯誤，請重試。";
                addSelfError = "不可以添加自己為好友。";
                confirmIgnorePrompt = "確定要添加到黑名單並刪除嗎？";
                inIgnoreListError = "該用戶在黑名單中，請先從黑名單中刪除。";
                buddyManagerTitle = "好友管理";
                myFriendsTitle = "我的好友";
                findCommand = "查找";
                addFriendCommand = "按號碼添加";
                advancedCommand = "設定";
                myStateCommand = "我的狀態";
                personalInfoCommand = "個人資料";
                sendMessageCommand = "發送消息";
                readMessageCommand = "讀取消息";
                buddyDetailsCommand = "用戶信息";
                messageHistoryCommand = "聊天記錄";
                deleteFromGroupCommand = "從該組刪除";
                addToFriendListCommand = "加為好友";
                addToIgnoreListCommand = "加入黑名單";
                requestSentText = "請求已發出";

                onlineStatus = "上線";
                awayStatus = "離開";
                invisibleStatus = "隱身";
                soundSetting = "聲音";
                soundOnLabel = "開";
                soundOffLabel = "關";
                skinSetting = "皮膚";
                skinColorNames = new String[] { "海水藍", "貴族紫", "蘋果綠", "沙漠黃" };
                operationTipsTitle = "操作提示";
                savePasswordLabel = "記住密碼";
                // Follows case 1's order entry for entry, so an index means the same reply in both
                // Chinese cases but not in English.
                quickReplies = new String[] {
                  "喂 ", "好的", "手機打字比較慢",
                  "是的", "稍等", "很高興認識你！", "我要下線了，Bye。",
                  "我在用手機軟體版的QQ。"
                };
                chooseEmoticonCommand = "選擇表情";
                useTemplateCommand = "常用語";

                qqFunTitle = "QQ樂園";

                linkCommand = "連接";
                subscribeCommand = "開通";
                unsubscribeCommand = "關閉";
                trialDaysLeftText =
                  "歡迎使用移動QQ，目前該號碼的免費試用期天數還剩：";

                shortcutHelpText =
                  "5 鍵--讀取消息\n" +
                  "3 鍵--跳到好友列表的第一個好友處\n6 鍵--跳到好友列表的最後一個好友處\n" +
                  "1 鍵--翻到前一頁\n4 鍵--翻到後一頁\n" +
                  "* 鍵--切換顯示線上好友/全部好友\n# 鍵--顯示當前登錄QQ號碼\n" +
                  "左 右鍵--切換好友分組";

            detailHelpHint = "詳細：請查看幫助中的操作說明";

            shortcutKeyTitle="快捷鍵";
            skipToSenderHint = "有新消息！按2鍵可找到發信人";
            readSystemMessageHint = "有新消息！按5鍵可讀取消息";
            pageKeysHint = "你可以按1鍵上翻頁4鍵下翻頁";
            firstLastKeysHint = "你可以按3鍵到最前6鍵到最後";
            okKeyHint = "按OK鍵可讀取該發信人消息";
            starKeyHint = "按*鍵可以切換顯示線上好友/全部好友";
            hashKeyHint = "按#鍵可以顯示當前登錄QQ號碼";

            // Part of case 2 despite its indentation.
            wapLaunchWarning = "該功能已經啟動wap流覽器,退出QQ後會給出確認提示,選擇確認即可登錄到相關頁面!";
        qqPlaceholderText = "一二三四五六";
                verifyTitle = "驗證碼";
                verifyPromptText = "請輸入圖中的驗證碼：";
                verifyQuitText = "確定要放棄輸入驗證碼嗎？";
                verifyFailedText = "驗證碼錯誤，請重新輸入。";
                emptyVerifyCodeError = "請輸入驗證碼。";

                // No case follows, so this break changes nothing now. It would keep case 2 from
                // falling into a case added after it.
                break;



        }
    }

    // ===== 常用语 =====
    public String[] quickReplies = null;
}
