/*
 * Decodes a packed 32-bit error code into three levels and answers yes/no questions about it. The
 * constructor splits the integer once into a top level (bits 29 to 31), a family (bits 24 to 28)
 * and a detail number (bits 0 to 23). Every later check reads those fields or the full value, and
 * only the constructor assigns them, so an instance never changes after it is built. Family checks
 * compare the two upper levels, optionally with one detail value or an inclusive detail range,
 * while each named check compares the whole integer with one constant. Short-named methods forward
 * to the prefixed ones, and toString walks the same checks to build a slash-separated path such as
 * /NET(1)/API(3)/AUTHNOTPRO(8000).
 */
package com.dalvetec.mobileapp;

public class ErrCode
{
    /**
     * Top level, taken by an arithmetic right shift of the full code by 29. For a non-negative
     * code it lies in 0 to 3. The shift keeps the sign, so a negative code gives -4 to -1, which
     * none of the APP, NET or OS checks accept. The checks below test 2 as APP, 1 as NET and 3 as
     * OS.
     */
    private int mL1;
    /**
     * Family within the top level: bits 24 to 28, masked to the range 0 to 31. Each prefixed
     * family check pairs one mL1 value with one mL2 value, e.g. APP with 6 is PATH and NET with 3
     * is API. The same mL2 number means different families under different top levels, so a check
     * on mL2 alone would be ambiguous.
     */
    private int mL2;
    /**
     * Detail number: the low 24 bits, in the range 0 to 16777215. The single-value and range
     * family checks compare against it, and toString prints it as a bare number whenever no named
     * constant matches the code.
     */
    private int mL3;
    /**
     * The undecoded value exactly as passed to the constructor. Named checks compare against this
     * field rather than against mL3, so a match also pins the top level and the family; a code
     * with the same low 24 bits in another family does not match.
     */
    private int mFullErrCode;

    /**
     * Short-named copies of the codes that also have a short alias method. Each equals a
     * family-prefixed constant further down, e.g. this value and E_NET_CURL_ABORTEDCALLBACK are
     * both 553648170. To see where any of these values belongs, undo the packing: 553648170 minus
     * 1<<29 (536870912) leaves 16777258, and minus 1<<24 (16777216) leaves 42, so this is top
     * level 1 (NET), family 1 (CURL), detail 42.
     */
    public static final int E_ABORTEDCALLBACK = 553648170;
    /**
     * 1091239045 minus 2<<29 (1073741824) is 17497221, and minus 1<<24 is 720005: top level APP,
     * family APR, detail 720005, the number toString prints after ACCESSDENY.
     */
    public static final int E_ACCESSDENY = 1091239045;
    public static final int E_AGAIN = 553648209;
    public static final int E_ALREADYDONE = 1140850689;
    public static final int E_ALREADYLOCKED = 587202736;
    public static final int E_ALREADYMARKED = 1157627906;
    /**
     * 1107296261 is 1073741824 plus 2<<24 (33554432) plus 5, so APP/ENC detail 5. It sits in a
     * different top level from the NET/API constants whose names also begin with AUTH.
     */
    public static final int E_AUTHCHECK = 1107296261;
    /**
     * 587210563 minus 536870912 is 50339651; minus 3<<24 (50331648) leaves 8003, so NET/API detail
     * 8003. The AUTH* constants from here to E_AUTHSTATUSACCTSUSP all fall in the API 8000 range.
     */
    public static final int E_AUTHDISKLIMIT = 587210563;
    public static final int E_AUTHEMAILRATELIMIT = 587210566;
    public static final int E_AUTHENTERTWOFACODE = 587210582;
    public static final int E_AUTHERROR = 553648222;
    public static final int E_AUTHFORBIDDEN = 587202963;
    public static final int E_AUTHINVALIDTWOFACODE = 587210583;
    public static final int E_AUTHIPRATELIMIT = 587210564;
    public static final int E_AUTHLINKDELETED = 587210586;
    public static final int E_AUTHLINKDLLIMIT = 587210581;
    public static final int E_AUTHLINKEXPIRED = 587210580;
    public static final int E_AUTHLINKPASSERR = 587210579;
    public static final int E_AUTHLINKPASSREQ = 587210578;
    public static final int E_AUTHLINKSUSPENDED = 587210585;
    public static final int E_AUTHMULTIADMINREQ = 587210568;
    public static final int E_AUTHMULTICHILDLIMIT = 587210567;
    public static final int E_AUTHNOTPRO = 587210560;
    public static final int E_AUTHREADONLY = 587210562;
    public static final int E_AUTHSHAREADMIN = 587210565;
    public static final int E_AUTHSHAREOWNERLIMIT = 587210587;
    public static final int E_AUTHSTATUSACCTCANCEL = 587210610;
    public static final int E_AUTHSTATUSACCTHOLD = 587210612;
    public static final int E_AUTHSTATUSACCTSUSP = 587210611;
    /**
     * 553648189 is 553648128 (1<<29 plus 1<<24) plus 61: NET/CURL detail 61.
     */
    public static final int E_BADCONTENTENCODE = 553648189;
    /**
     * APP/MISC detail 12: 1124073472 plus 12.
     */
    public static final int E_BADDBVERSION = 1124073484;
    public static final int E_BADDETACHSHAREID = 587202752;
    public static final int E_BADDOWNLOADRESUME = 553648164;
    public static final int E_BADFMT = 1107296260;
    public static final int E_BADFUNCARG = 553648171;
    public static final int E_BADGATEWAY = 587203062;
    public static final int E_BADNAME = 1124073476;
    public static final int E_BADPARAM = 1124073475;
    /**
     * There are two codes named BADREQ: this API one, 587202960 (family 3, detail 400), and
     * E_NET_HTTP_BADREQ, 570425744 (family 2, detail 400). This short constant and the BADREQ()
     * alias both take the API value, so a detail of 400 alone does not tell the two apart.
     */
    public static final int E_BADREQ = 587202960;
    public static final int E_BADUSERPASS = 587210584;
    /**
     * APP/PATH detail 13, the highest of PATH's consecutive details 1 to 13.
     */
    public static final int E_BADXATTR = 1174405133;
    public static final int E_BANDWIDTHLMT = 587203069;
    public static final int E_BLOBS = 1107296263;
    public static final int E_CANIGNORE = 1107296264;
    public static final int E_CANNOTNORMALIZE = 1174405126;
    public static final int E_CANNOTREAD = 1157627905;
    public static final int E_CHANGING = 1174405132;
    public static final int E_CHUNK = 553648216;
    public static final int E_CIRCULAR = 1174405122;
    public static final int E_CIRCULARCHECKFAILED = 1174405129;
    public static final int E_CONNECT = 553648135;
    /**
     * The three CONTAINS* values are APP/UNSAFE details 3, 2 and 1, on the base 1224736768 (2<<29
     * plus 9<<24).
     */
    public static final int E_CONTAINSDIRTYITEMS = 1224736771;
    public static final int E_CONTAINSEXCLUDEDITEMS = 1224736770;
    public static final int E_CONTAINSFILEINUSE = 1224736769;
    /**
     * APP/RECON detail 3 on the base 1207959552.
     */
    public static final int E_COPYTOVAULTSTALE = 1207959555;
    public static final int E_CREATEFAIL = 1191182345;
    public static final int E_CROSSREGIONSHARE = 587202863;
    public static final int E_DEADLOCK = 587204241;
    public static final int E_DELINPROG = 1191182341;
    public static final int E_DESTNOTEXIST = 587203161;
    public static final int E_DUPLICATECACHEKEY = 587202741;
    /**
     * 1241513986 is 2<<29 plus 10<<24 plus 2, so APP/MSGQUEUE detail 2. The empty DB result is a
     * separate code, E_RESULTEMPTY.
     */
    public static final int E_EMPTY = 1241513986;
    public static final int E_EMPTYFILEDIGEST = 587202862;
    public static final int E_EMPTYLOCID = 587202727;
    public static final int E_ERRORSDELETINGCHILDREN = 1224736772;
    public static final int E_FAILINIT = 553648130;
    public static final int E_FEATURENOTSUPPORTED = 1124073478;
    public static final int E_FILECANTREAD = 553648165;
    public static final int E_FILEINUSE = 1207959554;
    public static final int E_FILENAMEERR = 1090519163;
    public static final int E_FILENOEOF = 1090519042;
    public static final int E_FILENOTFOUND = 1091239042;
    public static final int E_FILEOPENERR = 1090519041;
    public static final int E_FILESIZEEXCEED = 553648191;
    /**
     * 570425747 is 570425344 (1<<29 plus 2<<24) plus 403: NET/HTTP detail 403. It is the only
     * HTTP-family code with a short constant and alias; the API code with detail 403 goes by the
     * separate name AUTHFORBIDDEN (587202963).
     */
    public static final int E_FORBIDDEN = 570425747;
    /**
     * APP/MSGQUEUE detail 1. E_APP_PUSH_FULL (1191182338) also exists, but this short constant and
     * the FULL() alias follow the message-queue code.
     */
    public static final int E_FULL = 1241513985;
    public static final int E_FUNCNOTFOUND = 553648169;
    public static final int E_GETLOCK = 587204240;
    public static final int E_GETNOTHING = 553648180;
    /**
     * APP/ENC detail 1; the ENC details run from 1 to 9 without gaps.
     */
    public static final int E_GMC = 1107296257;
    public static final int E_GWTIMEOUT = 587203064;
    public static final int E_HITLINKLIMIT = 587210588;
    public static final int E_HOSTNAMERESOLVE = 553648134;
    public static final int E_HTTP2 = 553648144;
    public static final int E_HTTP2STREAM = 553648220;
    public static final int E_HTTP3 = 553648223;
    public static final int E_ILLEGALMOVE = 1191182342;
    public static final int E_INCORRECTDIGEST = 1107296265;
    public static final int E_INSUFFSTORAGE = 587203067;
    public static final int E_INTERFACEFAIL = 553648173;
    /**
     * NET/API detail 500, while E_INTERNALSERVER below is NET/API detail 523; both sit in the same
     * family and differ only in the low bits.
     */
    public static final int E_INTERNALERROR = 587203060;
    public static final int E_INTERNALSERVER = 587203083;
    public static final int E_INVALIDCACHEKEY = 587202760;
    public static final int E_INVALIDJOB = 587202755;
    public static final int E_INVALIDJSON = 1124073481;
    public static final int E_INVALIDNAME = 1091239163;
    public static final int E_ITEMNOTFOUNDFORLOCK = 587202758;
    public static final int E_ITEMPRESERVED = 1224736774;
    public static final int E_IVCHECK = 1107296262;
    public static final int E_JSONTYPEMISMATCH = 1124073485;
    public static final int E_LOGINDENIED = 553648195;
    /**
     * 1258291211 is 1073741824 plus 11<<24 (184549376) plus 11: APP/DB detail 11, so here the
     * family and the detail share the number 11.
     */
    public static final int E_MALFORMED = 1258291211;
    public static final int E_METAKEY = 1107296258;
    public static final int E_MISCLOCKFAIL = 587202759;
    public static final int E_MISSINGBLOBCHUNK = 587203163;
    public static final int E_MISSINGDATAKEY = 587202742;
    public static final int E_MISSINGDELPID = 587203165;
    public static final int E_MISSINGDELSYNCID = 587203166;
    public static final int E_MISSINGERRCODE = 587202658;
    public static final int E_MISSINGPUTPID = 587203164;
    public static final int E_MISSINGSHAREHISTID = 1224736773;
    public static final int E_MISSINGTRANSLATIONS = 587203167;
    /**
     * APP/CF detail 3: 1073741824 plus 13<<24 (218103808) plus 3.
     */
    public static final int E_MOVEFAILED = 1291845635;
    public static final int E_MOVEINPROG = 1191182340;
    /**
     * APP/INITIAL detail 1 on the base 1275068416 (2<<29 plus 12<<24).
     */
    public static final int E_MQFAIL = 1275068417;
    public static final int E_NOCONNECTAVAIL = 553648217;
    public static final int E_NOENTRY = 1207959556;
    public static final int E_NOITEMSINPUT = 587202756;
    public static final int E_NOSUCHATTACHID = 587202751;
    public static final int E_NOSUCHBLOB = 587202731;
    public static final int E_NOSUCHDETACHID = 587202750;
    public static final int E_NOSUCHID = 587202732;
    public static final int E_NOSUCHPATH = 1124073473;
    public static final int E_NOSUCHSHAREMEMBER = 587202753;
    public static final int E_NOTBACKEDUP = 1207959553;
    public static final int E_NOTBUILDIN = 553648132;
    public static final int E_NOTDB = 1258291226;
    public static final int E_NOTDIR = 1124073477;
    public static final int E_NOTEXTENDED = 587203070;
    /**
     * Four families define a not-found code: APP/MISC (this value, 1124073479, detail 7), APP/PATH
     * (1174405125, detail 5), NET/API (587202964, detail 404) and NET/HTTP (570425748, detail
     * 404). This short constant and NOTFOUND() cover only the MISC one.
     */
    public static final int E_NOTFOUND = 1124073479;
    public static final int E_NOTIMPLEMENT = 587203061;
    /**
     * 587210690 minus 587202560 (1<<29 plus 3<<24) is 8130: NET/API detail 8130, the highest in
     * the API 8000 range.
     */
    public static final int E_OOPS1 = 587210690;
    /**
     * APP/PATH detail 90, far past PATH's other details 1 to 13, so a range check such as PATH(1,
     * 13) excludes it.
     */
    public static final int E_OTHER = 1174405210;
    /**
     * NET/CURL detail 27.
     */
    public static final int E_OUTOFMEM = 553648155;
    public static final int E_OVERDISKQUOTA = 587203115;
    public static final int E_PARTIAL = 587202747;
    public static final int E_PARTIALFILE = 553648146;
    public static final int E_PATHNOTFOUND = 1091239043;
    public static final int E_PEERFAILVERIFY = 553648188;
    public static final int E_PIDLOCKED = 587202757;
    public static final int E_PIPELINESTALL = 1124073480;
    public static final int E_POST = 553648162;
    public static final int E_PROXY = 553648225;
    public static final int E_PROXYRESOLVE = 553648133;
    public static final int E_PRUNE = 1191182339;
    public static final int E_PUBLINKSTALE = 587202723;
    public static final int E_PUTCTXIDMISMATCH = 1124073483;
    public static final int E_PUTCTXUNKNOWNTYPE = 1124073482;
    public static final int E_QUICCONNECT = 553648224;
    public static final int E_QUOTE = 553648149;
    public static final int E_RANGE = 553648161;
    public static final int E_READ = 553648154;
    public static final int E_REATTACHDELAY = 1191182343;
    public static final int E_REATTACHFAIL = 1191182344;
    public static final int E_RECURSIVEAPICALL = 553648221;
    public static final int E_RECV = 553648184;
    public static final int E_RESULTEMPTY = 1258291216;
    public static final int E_RETURNED = 553648150;
    public static final int E_RMTACCESSDENY = 553648137;
    public static final int E_RMTDISKFULL = 553648198;
    public static final int E_RMTFILEEXIST = 553648201;
    public static final int E_RMTFILENOTFOUND = 553648206;
    public static final int E_SEND = 553648183;
    public static final int E_SENDFAILREWIND = 553648193;
    public static final int E_SERVERNODEDUP = 587202986;
    public static final int E_SERVERQUOTA = 587202985;
    public static final int E_SERVTIMESTALE = 587202722;
    public static final int E_SERVUNAVAIL = 587203063;
    public static final int E_SETOPTSYNTAX = 553648177;
    public static final int E_SHAREINSHARE = 587202861;
    public static final int E_SHAREKEY = 1107296259;
    public static final int E_SHARESTALE = 587202724;
    public static final int E_SOURCESTALE = 587202725;
    public static final int E_SRCNOTEXIST = 587203162;
    public static final int E_SSHCIPHER = 553648187;
    public static final int E_SSHSHUTDOWNFAIL = 553648208;
    public static final int E_SSL = 553648207;
    public static final int E_SSLCACERTBAD = 553648205;
    public static final int E_SSLCERTPROBLEM = 553648186;
    public static final int E_SSLCLIENTCERT = 553648226;
    public static final int E_SSLCONNECT = 553648163;
    public static final int E_SSLCRLBADFILE = 553648210;
    public static final int E_SSLENGINEINIT = 553648194;
    public static final int E_SSLENGINEMISS = 553648181;
    public static final int E_SSLENGINESETFAIL = 553648182;
    public static final int E_SSLINVALIDCERT = 553648219;
    public static final int E_SSLISSUER = 553648211;
    public static final int E_SSLPINKEYNOMATCH = 553648218;
    /**
     * APP/PUSH detail 1 on the base 1191182336 (2<<29 plus 7<<24).
     */
    public static final int E_STALE = 1191182337;
    public static final int E_STALELOCK = 587202748;
    public static final int E_STALELOCKXXX = 587202749;
    public static final int E_STATFAILED = 1174405124;
    public static final int E_TARGETSTALE = 587202726;
    public static final int E_TIMEOUT = 553648156;
    public static final int E_TOOLARGE = 553648228;
    public static final int E_TOOLONG = 1174405127;
    public static final int E_TOOMANYFILESINDIR = 1174405121;
    public static final int E_TOOMANYREDIRECT = 553648175;
    public static final int E_TOONEW = 1174405131;
    /**
     * NET/API detail 99, with E_MISSINGERRCODE at 98. Both sit in the same family as the
     * 8000-range codes, so an API(8000, 8999) range check excludes them.
     */
    public static final int E_TRYAGAIN = 587202659;
    public static final int E_UNAUTHORIZED = 587202961;
    public static final int E_UNKNOWNACTION = 1124073474;
    public static final int E_UNKNOWNOPT = 553648176;
    public static final int E_UNKNOWNTYPE = 1174405130;
    public static final int E_UNREADABLEDIR = 1174405123;
    public static final int E_UNRECOVERPOLL = 553648227;
    public static final int E_UNSUPPORTPROTO = 553648129;
    public static final int E_UPGRADEFAIL = 1275068418;
    public static final int E_UPLOADFAIL = 553648153;
    public static final int E_UPLOADPERMDENIED = 587202860;
    public static final int E_URLMALFORMAT = 553648131;
    /**
     * APP/PROV details 2 and 3 for this and the next constant, on the base 1140850688 (2<<29 plus
     * 4<<24).
     */
    public static final int E_USEREXISTS = 1140850690;
    public static final int E_USERNOTEXISTS = 1140850691;
    public static final int E_VARALSONEGOT = 587203066;
    public static final int E_VERIFYEMAIL = 587210561;
    public static final int E_VERNOSUPPORT = 587203065;
    public static final int E_WEBSTALE = 587202721;
    public static final int E_WEIRDREPLY = 553648136;
    /**
     * NET/CURL detail 23; the CURL details range from 1 to 100 with gaps.
     */
    public static final int E_WRITE = 553648151;

    /**
     * True for any code whose top level is 2, whatever its family and detail, so every APP_* check
     * implies this one. Example: 1090519041 gives mL1 2 and returns true; 587210560 gives mL1 1
     * and returns false.
     */
    public boolean APP()
    {
        return (mL1 == 2);
    }


      /**
       * Family test for level 2, family 1. Both fields must match: a code with family 1 under NET,
       * such as 553648129 (CURL), has the same mL2 but fails on mL1.
       */
      public boolean APP_APR()
    {
        return (mL1 == 2)&&(mL2 == 1);
    }

    /**
     * Adds an exact detail match. mL3 is never negative, so a negative iRef never matches.
     * Example: APP_APR(720002) is true only for 1091239042, the FILENOTFOUND code, because level,
     * family and detail together fix the whole integer.
     */
    public boolean APP_APR( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 1)&&(mL3==iRef);
    }

    /**
     * Inclusive at both ends; when iLo exceeds iHi the result is always false. Example:
     * APP_APR(720000, 720999) accepts FILENOTFOUND, PATHNOTFOUND, ACCESSDENY and INVALIDNAME
     * (details 720002 to 720123) but not FILEOPENERR (detail 1).
     */
    public boolean APP_APR(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 1)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    /**
     * Short alias that forwards to APP_APR(), so a change to the prefixed check changes this one
     * too. The same forwarding pattern is used for every family alias below.
     */
    public boolean APR()
    {
        return APP_APR();
    }

    /**
     * Forwards the exact-detail test to APP_APR(int).
     */
    public boolean APR( int iRef)
    {
        return APP_APR(iRef);
    }

    /**
     * Forwards the inclusive range test to APP_APR(int, int) with the arguments in the same order.
     */
    public boolean APR(int iLo, int iHi)
    {
        return APP_APR(iLo,iHi);
    }


    /**
     * Named-check pattern, repeated for every code below: a constant holding the full value and a
     * method comparing mFullErrCode with the same literal. The literal is written twice, so
     * editing one copy without the other makes the constant and the check disagree. Here
     * 1090519041 is 2<<29 plus 1<<24 plus 1: APP, APR, detail 1.
     */
    public static final int E_APP_APR_FILEOPENERR                                    =1090519041;
    /**
     * Compares the whole code, so no separate APP or APR test is needed; a match implies that
     * APP_APR() and APP_APR(1) are also true.
     */
    public boolean APP_APR_FILEOPENERR()
    {
        return (mFullErrCode==1090519041);
    }

    /**
     * Short alias for the APR file-open check; FILEOPENERR() and E_FILEOPENERR refer to the same
     * value.
     */
    public boolean FILEOPENERR()
    {
        return APP_APR_FILEOPENERR();
    }



    /**
     * APR detail 2: 1090519040 plus 2.
     */
    public static final int E_APP_APR_FILENOEOF                                    =1090519042;
    public boolean APP_APR_FILENOEOF()
    {
        return (mFullErrCode==1090519042);
    }

    public boolean FILENOEOF()
    {
        return APP_APR_FILENOEOF();
    }



    /**
     * 1090519163 is APR detail 123, so the APR details are not contiguous: 1, 2, 123, then 720002
     * and up.
     */
    public static final int E_APP_APR_FILENAMEERR                                    =1090519163;
    public boolean APP_APR_FILENAMEERR()
    {
        return (mFullErrCode==1090519163);
    }

    public boolean FILENAMEERR()
    {
        return APP_APR_FILENAMEERR();
    }



    /**
     * APR detail 720002; 1090519040 plus 720002 gives 1091239042.
     */
    public static final int E_APP_APR_FILENOTFOUND                                    =1091239042;
    public boolean APP_APR_FILENOTFOUND()
    {
        return (mFullErrCode==1091239042);
    }

    public boolean FILENOTFOUND()
    {
        return APP_APR_FILENOTFOUND();
    }



    /**
     * APR detail 720003, one above FILENOTFOUND.
     */
    public static final int E_APP_APR_PATHNOTFOUND                                    =1091239043;
    public boolean APP_APR_PATHNOTFOUND()
    {
        return (mFullErrCode==1091239043);
    }

    public boolean PATHNOTFOUND()
    {
        return APP_APR_PATHNOTFOUND();
    }



    /**
     * APR detail 720005. No APR constant has detail 720004, so toString prints such a code as a
     * bare number.
     */
    public static final int E_APP_APR_ACCESSDENY                                    =1091239045;
    public boolean APP_APR_ACCESSDENY()
    {
        return (mFullErrCode==1091239045);
    }

    public boolean ACCESSDENY()
    {
        return APP_APR_ACCESSDENY();
    }



    /**
     * APR detail 720123, the highest named APR detail.
     */
    public static final int E_APP_APR_INVALIDNAME                                    =1091239163;
    public boolean APP_APR_INVALIDNAME()
    {
        return (mFullErrCode==1091239163);
    }

    public boolean INVALIDNAME()
    {
        return APP_APR_INVALIDNAME();
    }




    /**
     * Level 2, family 5. APP family numbers do not follow declaration order: APR 1, ENC 2, MISC 3,
     * PROV 4, AUTOUPLOAD 5, PATH 6, PUSH 7, RECON 8, UNSAFE 9, MSGQUEUE 10, DB 11, INITIAL 12, CF
     * 13.
     */
    public boolean APP_AUTOUPLOAD()
    {
        return (mL1 == 2)&&(mL2 == 5);
    }

    /**
     * Exact detail within AUTOUPLOAD; AUTOUPLOAD(1) and AUTOUPLOAD(2) match exactly the two named
     * codes below.
     */
    public boolean APP_AUTOUPLOAD( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 5)&&(mL3==iRef);
    }

    /**
     * Inclusive range over AUTOUPLOAD details; AUTOUPLOAD(1, 2) matches both named codes and
     * nothing else.
     */
    public boolean APP_AUTOUPLOAD(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 5)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean AUTOUPLOAD()
    {
        return APP_AUTOUPLOAD();
    }

    public boolean AUTOUPLOAD( int iRef)
    {
        return APP_AUTOUPLOAD(iRef);
    }

    public boolean AUTOUPLOAD(int iLo, int iHi)
    {
        return APP_AUTOUPLOAD(iLo,iHi);
    }


    /**
     * 1157627905 is 2<<29 plus 5<<24 plus 1: AUTOUPLOAD detail 1. No other family in this class
     * declares a CANNOTREAD check, so the short name refers to this code alone.
     */
    public static final int E_APP_AUTOUPLOAD_CANNOTREAD                                    =1157627905;
    public boolean APP_AUTOUPLOAD_CANNOTREAD()
    {
        return (mFullErrCode==1157627905);
    }

    public boolean CANNOTREAD()
    {
        return APP_AUTOUPLOAD_CANNOTREAD();
    }



    /**
     * AUTOUPLOAD detail 2 on the base 1157627904.
     */
    public static final int E_APP_AUTOUPLOAD_ALREADYMARKED                                    =1157627906;
    public boolean APP_AUTOUPLOAD_ALREADYMARKED()
    {
        return (mFullErrCode==1157627906);
    }

    public boolean ALREADYMARKED()
    {
        return APP_AUTOUPLOAD_ALREADYMARKED();
    }




    /**
     * Level 2, family 13, the highest family number with its own APP check. mL2 can reach 31, and
     * any APP code in an unchecked family falls through to toString's generic
     * /APP(2)/<family>/<detail> form.
     */
    public boolean APP_CF()
    {
        return (mL1 == 2)&&(mL2 == 13);
    }

    public boolean APP_CF( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 13)&&(mL3==iRef);
    }

    public boolean APP_CF(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 13)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean CF()
    {
        return APP_CF();
    }

    public boolean CF( int iRef)
    {
        return APP_CF(iRef);
    }

    public boolean CF(int iLo, int iHi)
    {
        return APP_CF(iLo,iHi);
    }


    /**
     * 1291845635 is 1073741824 plus 13*16777216 (218103808) plus 3, so CF detail 3. CF has no
     * named codes for details 1 or 2, which toString prints as bare numbers.
     */
    public static final int E_APP_CF_MOVEFAILED                                    =1291845635;
    public boolean APP_CF_MOVEFAILED()
    {
        return (mFullErrCode==1291845635);
    }

    public boolean MOVEFAILED()
    {
        return APP_CF_MOVEFAILED();
    }




    /**
     * Level 2, family 11.
     */
    public boolean APP_DB()
    {
        return (mL1 == 2)&&(mL2 == 11);
    }

    public boolean APP_DB( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 11)&&(mL3==iRef);
    }

    public boolean APP_DB(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 11)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean DB()
    {
        return APP_DB();
    }

    public boolean DB( int iRef)
    {
        return APP_DB(iRef);
    }

    public boolean DB(int iLo, int iHi)
    {
        return APP_DB(iLo,iHi);
    }


    /**
     * DB detail 11 on the base 1258291200.
     */
    public static final int E_APP_DB_MALFORMED                                    =1258291211;
    public boolean APP_DB_MALFORMED()
    {
        return (mFullErrCode==1258291211);
    }

    public boolean MALFORMED()
    {
        return APP_DB_MALFORMED();
    }



    /**
     * DB detail 16: 1258291200 plus 16.
     */
    public static final int E_APP_DB_RESULTEMPTY                                    =1258291216;
    public boolean APP_DB_RESULTEMPTY()
    {
        return (mFullErrCode==1258291216);
    }

    public boolean RESULTEMPTY()
    {
        return APP_DB_RESULTEMPTY();
    }



    /**
     * DB detail 26. The DB details 11, 16 and 26 are sparse, so a range such as DB(11, 26) also
     * admits codes that have no named constant.
     */
    public static final int E_APP_DB_NOTDB                                    =1258291226;
    public boolean APP_DB_NOTDB()
    {
        return (mFullErrCode==1258291226);
    }

    public boolean NOTDB()
    {
        return APP_DB_NOTDB();
    }




    /**
     * Level 2, family 2. Not to be confused with NET/HTTP, which also has family 2 but top level
     * 1.
     */
    public boolean APP_ENC()
    {
        return (mL1 == 2)&&(mL2 == 2);
    }

    public boolean APP_ENC( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 2)&&(mL3==iRef);
    }

    public boolean APP_ENC(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 2)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean ENC()
    {
        return APP_ENC();
    }

    public boolean ENC( int iRef)
    {
        return APP_ENC(iRef);
    }

    public boolean ENC(int iLo, int iHi)
    {
        return APP_ENC(iLo,iHi);
    }


    /**
     * 1107296257 is 1073741824 plus 2<<24 plus 1: ENC detail 1. Every detail from 1 to 9 has a
     * named ENC constant, so ENC(1, 9) is true exactly for these nine codes.
     */
    public static final int E_APP_ENC_GMC                                    =1107296257;
    public boolean APP_ENC_GMC()
    {
        return (mFullErrCode==1107296257);
    }

    public boolean GMC()
    {
        return APP_ENC_GMC();
    }



    /**
     * ENC detail 2.
     */
    public static final int E_APP_ENC_METAKEY                                    =1107296258;
    public boolean APP_ENC_METAKEY()
    {
        return (mFullErrCode==1107296258);
    }

    public boolean METAKEY()
    {
        return APP_ENC_METAKEY();
    }



    /**
     * ENC detail 3.
     */
    public static final int E_APP_ENC_SHAREKEY                                    =1107296259;
    public boolean APP_ENC_SHAREKEY()
    {
        return (mFullErrCode==1107296259);
    }

    public boolean SHAREKEY()
    {
        return APP_ENC_SHAREKEY();
    }



    /**
     * ENC detail 4.
     */
    public static final int E_APP_ENC_BADFMT                                    =1107296260;
    public boolean APP_ENC_BADFMT()
    {
        return (mFullErrCode==1107296260);
    }

    public boolean BADFMT()
    {
        return APP_ENC_BADFMT();
    }



    /**
     * ENC detail 5; it shares the AUTH prefix with the NET/API codes but lies in top level 2.
     */
    public static final int E_APP_ENC_AUTHCHECK                                    =1107296261;
    public boolean APP_ENC_AUTHCHECK()
    {
        return (mFullErrCode==1107296261);
    }

    public boolean AUTHCHECK()
    {
        return APP_ENC_AUTHCHECK();
    }



    /**
     * ENC detail 6.
     */
    public static final int E_APP_ENC_IVCHECK                                    =1107296262;
    public boolean APP_ENC_IVCHECK()
    {
        return (mFullErrCode==1107296262);
    }

    public boolean IVCHECK()
    {
        return APP_ENC_IVCHECK();
    }



    /**
     * ENC detail 7.
     */
    public static final int E_APP_ENC_BLOBS                                    =1107296263;
    public boolean APP_ENC_BLOBS()
    {
        return (mFullErrCode==1107296263);
    }

    public boolean BLOBS()
    {
        return APP_ENC_BLOBS();
    }



    /**
     * ENC detail 8.
     */
    public static final int E_APP_ENC_CANIGNORE                                    =1107296264;
    public boolean APP_ENC_CANIGNORE()
    {
        return (mFullErrCode==1107296264);
    }

    public boolean CANIGNORE()
    {
        return APP_ENC_CANIGNORE();
    }



    /**
     * ENC detail 9, the last ENC code tested in toString.
     */
    public static final int E_APP_ENC_INCORRECTDIGEST                                    =1107296265;
    public boolean APP_ENC_INCORRECTDIGEST()
    {
        return (mFullErrCode==1107296265);
    }

    public boolean INCORRECTDIGEST()
    {
        return APP_ENC_INCORRECTDIGEST();
    }




    /**
     * Level 2, family 12.
     */
    public boolean APP_INITIAL()
    {
        return (mL1 == 2)&&(mL2 == 12);
    }

    public boolean APP_INITIAL( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 12)&&(mL3==iRef);
    }

    public boolean APP_INITIAL(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 12)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean INITIAL()
    {
        return APP_INITIAL();
    }

    public boolean INITIAL( int iRef)
    {
        return APP_INITIAL(iRef);
    }

    public boolean INITIAL(int iLo, int iHi)
    {
        return APP_INITIAL(iLo,iHi);
    }


    /**
     * 1275068417 is the INITIAL base 1275068416 plus 1.
     */
    public static final int E_APP_INITIAL_MQFAIL                                    =1275068417;
    public boolean APP_INITIAL_MQFAIL()
    {
        return (mFullErrCode==1275068417);
    }

    public boolean MQFAIL()
    {
        return APP_INITIAL_MQFAIL();
    }



    /**
     * INITIAL detail 2.
     */
    public static final int E_APP_INITIAL_UPGRADEFAIL                                    =1275068418;
    public boolean APP_INITIAL_UPGRADEFAIL()
    {
        return (mFullErrCode==1275068418);
    }

    public boolean UPGRADEFAIL()
    {
        return APP_INITIAL_UPGRADEFAIL();
    }




    /**
     * Level 2, family 3. NET/API also uses family 3 under top level 1, which is why every check
     * here tests mL1 as well.
     */
    public boolean APP_MISC()
    {
        return (mL1 == 2)&&(mL2 == 3);
    }

    public boolean APP_MISC( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 3)&&(mL3==iRef);
    }

    public boolean APP_MISC(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 3)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean MISC()
    {
        return APP_MISC();
    }

    public boolean MISC( int iRef)
    {
        return APP_MISC(iRef);
    }

    public boolean MISC(int iLo, int iHi)
    {
        return APP_MISC(iLo,iHi);
    }


    /**
     * MISC detail 1 on the base 1124073472. MISC details 1 to 13 are all named, so MISC(1, 13)
     * matches exactly those thirteen codes.
     */
    public static final int E_APP_MISC_NOSUCHPATH                                    =1124073473;
    public boolean APP_MISC_NOSUCHPATH()
    {
        return (mFullErrCode==1124073473);
    }

    public boolean NOSUCHPATH()
    {
        return APP_MISC_NOSUCHPATH();
    }



    /**
     * MISC detail 2.
     */
    public static final int E_APP_MISC_UNKNOWNACTION                                    =1124073474;
    public boolean APP_MISC_UNKNOWNACTION()
    {
        return (mFullErrCode==1124073474);
    }

    public boolean UNKNOWNACTION()
    {
        return APP_MISC_UNKNOWNACTION();
    }



    /**
     * MISC detail 3.
     */
    public static final int E_APP_MISC_BADPARAM                                    =1124073475;
    public boolean APP_MISC_BADPARAM()
    {
        return (mFullErrCode==1124073475);
    }

    public boolean BADPARAM()
    {
        return APP_MISC_BADPARAM();
    }



    /**
     * MISC detail 4. BADNAME() and E_BADNAME refer to this code, not to PATH's BADNAME (detail 8).
     */
    public static final int E_APP_MISC_BADNAME                                    =1124073476;
    public boolean APP_MISC_BADNAME()
    {
        return (mFullErrCode==1124073476);
    }

    public boolean BADNAME()
    {
        return APP_MISC_BADNAME();
    }



    /**
     * MISC detail 5.
     */
    public static final int E_APP_MISC_NOTDIR                                    =1124073477;
    public boolean APP_MISC_NOTDIR()
    {
        return (mFullErrCode==1124073477);
    }

    public boolean NOTDIR()
    {
        return APP_MISC_NOTDIR();
    }



    /**
     * MISC detail 6.
     */
    public static final int E_APP_MISC_FEATURENOTSUPPORTED                                    =1124073478;
    public boolean APP_MISC_FEATURENOTSUPPORTED()
    {
        return (mFullErrCode==1124073478);
    }

    public boolean FEATURENOTSUPPORTED()
    {
        return APP_MISC_FEATURENOTSUPPORTED();
    }



    /**
     * MISC detail 7. NOTFOUND() belongs to this code; the PATH, API and HTTP not-found checks have
     * only their prefixed names, since a class can declare just one no-argument NOTFOUND().
     */
    public static final int E_APP_MISC_NOTFOUND                                    =1124073479;
    public boolean APP_MISC_NOTFOUND()
    {
        return (mFullErrCode==1124073479);
    }

    public boolean NOTFOUND()
    {
        return APP_MISC_NOTFOUND();
    }



    /**
     * MISC detail 8.
     */
    public static final int E_APP_MISC_PIPELINESTALL                                    =1124073480;
    public boolean APP_MISC_PIPELINESTALL()
    {
        return (mFullErrCode==1124073480);
    }

    public boolean PIPELINESTALL()
    {
        return APP_MISC_PIPELINESTALL();
    }



    /**
     * MISC detail 9.
     */
    public static final int E_APP_MISC_INVALIDJSON                                    =1124073481;
    public boolean APP_MISC_INVALIDJSON()
    {
        return (mFullErrCode==1124073481);
    }

    public boolean INVALIDJSON()
    {
        return APP_MISC_INVALIDJSON();
    }



    /**
     * MISC detail 10.
     */
    public static final int E_APP_MISC_PUTCTXUNKNOWNTYPE                                    =1124073482;
    public boolean APP_MISC_PUTCTXUNKNOWNTYPE()
    {
        return (mFullErrCode==1124073482);
    }

    public boolean PUTCTXUNKNOWNTYPE()
    {
        return APP_MISC_PUTCTXUNKNOWNTYPE();
    }



    /**
     * MISC detail 11.
     */
    public static final int E_APP_MISC_PUTCTXIDMISMATCH                                    =1124073483;
    public boolean APP_MISC_PUTCTXIDMISMATCH()
    {
        return (mFullErrCode==1124073483);
    }

    public boolean PUTCTXIDMISMATCH()
    {
        return APP_MISC_PUTCTXIDMISMATCH();
    }



    /**
     * MISC detail 12.
     */
    public static final int E_APP_MISC_BADDBVERSION                                    =1124073484;
    public boolean APP_MISC_BADDBVERSION()
    {
        return (mFullErrCode==1124073484);
    }

    public boolean BADDBVERSION()
    {
        return APP_MISC_BADDBVERSION();
    }



    /**
     * MISC detail 13, the last named MISC detail.
     */
    public static final int E_APP_MISC_JSONTYPEMISMATCH                                    =1124073485;
    public boolean APP_MISC_JSONTYPEMISMATCH()
    {
        return (mFullErrCode==1124073485);
    }

    public boolean JSONTYPEMISMATCH()
    {
        return APP_MISC_JSONTYPEMISMATCH();
    }




    /**
     * Level 2, family 10.
     */
    public boolean APP_MSGQUEUE()
    {
        return (mL1 == 2)&&(mL2 == 10);
    }

    public boolean APP_MSGQUEUE( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 10)&&(mL3==iRef);
    }

    public boolean APP_MSGQUEUE(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 10)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean MSGQUEUE()
    {
        return APP_MSGQUEUE();
    }

    public boolean MSGQUEUE( int iRef)
    {
        return APP_MSGQUEUE(iRef);
    }

    public boolean MSGQUEUE(int iLo, int iHi)
    {
        return APP_MSGQUEUE(iLo,iHi);
    }


    /**
     * MSGQUEUE detail 1 (1241513984 plus 1). FULL() maps here and not to APP_PUSH_FULL.
     */
    public static final int E_APP_MSGQUEUE_FULL                                    =1241513985;
    public boolean APP_MSGQUEUE_FULL()
    {
        return (mFullErrCode==1241513985);
    }

    public boolean FULL()
    {
        return APP_MSGQUEUE_FULL();
    }



    /**
     * MSGQUEUE detail 2; EMPTY() is its short alias.
     */
    public static final int E_APP_MSGQUEUE_EMPTY                                    =1241513986;
    public boolean APP_MSGQUEUE_EMPTY()
    {
        return (mFullErrCode==1241513986);
    }

    public boolean EMPTY()
    {
        return APP_MSGQUEUE_EMPTY();
    }




    /**
     * Level 2, family 6.
     */
    public boolean APP_PATH()
    {
        return (mL1 == 2)&&(mL2 == 6);
    }

    public boolean APP_PATH( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 6)&&(mL3==iRef);
    }

    public boolean APP_PATH(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 6)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean PATH()
    {
        return APP_PATH();
    }

    public boolean PATH( int iRef)
    {
        return APP_PATH(iRef);
    }

    public boolean PATH(int iLo, int iHi)
    {
        return APP_PATH(iLo,iHi);
    }


    /**
     * PATH detail 1 on the base 1174405120 (2<<29 plus 6<<24).
     */
    public static final int E_APP_PATH_TOOMANYFILESINDIR                                    =1174405121;
    public boolean APP_PATH_TOOMANYFILESINDIR()
    {
        return (mFullErrCode==1174405121);
    }

    public boolean TOOMANYFILESINDIR()
    {
        return APP_PATH_TOOMANYFILESINDIR();
    }



    /**
     * PATH detail 2.
     */
    public static final int E_APP_PATH_CIRCULAR                                    =1174405122;
    public boolean APP_PATH_CIRCULAR()
    {
        return (mFullErrCode==1174405122);
    }

    public boolean CIRCULAR()
    {
        return APP_PATH_CIRCULAR();
    }



    /**
     * PATH detail 3.
     */
    public static final int E_APP_PATH_UNREADABLEDIR                                    =1174405123;
    public boolean APP_PATH_UNREADABLEDIR()
    {
        return (mFullErrCode==1174405123);
    }

    public boolean UNREADABLEDIR()
    {
        return APP_PATH_UNREADABLEDIR();
    }



    /**
     * PATH detail 4.
     */
    public static final int E_APP_PATH_STATFAILED                                    =1174405124;
    public boolean APP_PATH_STATFAILED()
    {
        return (mFullErrCode==1174405124);
    }

    public boolean STATFAILED()
    {
        return APP_PATH_STATFAILED();
    }



    /**
     * PATH detail 5. There is no short alias; NOTFOUND() tests the MISC code 1124073479 instead,
     * so callers wanting this case must use the prefixed name.
     */
    public static final int E_APP_PATH_NOTFOUND                                    =1174405125;
    public boolean APP_PATH_NOTFOUND()
    {
        return (mFullErrCode==1174405125);
    }

    /**
     * PATH detail 6.
     */
    public static final int E_APP_PATH_CANNOTNORMALIZE                                    =1174405126;
    public boolean APP_PATH_CANNOTNORMALIZE()
    {
        return (mFullErrCode==1174405126);
    }

    public boolean CANNOTNORMALIZE()
    {
        return APP_PATH_CANNOTNORMALIZE();
    }



    /**
     * PATH detail 7.
     */
    public static final int E_APP_PATH_TOOLONG                                    =1174405127;
    public boolean APP_PATH_TOOLONG()
    {
        return (mFullErrCode==1174405127);
    }

    public boolean TOOLONG()
    {
        return APP_PATH_TOOLONG();
    }



    /**
     * PATH detail 8 (1174405128), reachable only by its prefixed name; BADNAME() and E_BADNAME
     * refer to the MISC code 1124073476.
     */
    public static final int E_APP_PATH_BADNAME                                    =1174405128;
    public boolean APP_PATH_BADNAME()
    {
        return (mFullErrCode==1174405128);
    }

    /**
     * PATH detail 9.
     */
    public static final int E_APP_PATH_CIRCULARCHECKFAILED                                    =1174405129;
    public boolean APP_PATH_CIRCULARCHECKFAILED()
    {
        return (mFullErrCode==1174405129);
    }

    public boolean CIRCULARCHECKFAILED()
    {
        return APP_PATH_CIRCULARCHECKFAILED();
    }



    /**
     * PATH detail 10.
     */
    public static final int E_APP_PATH_UNKNOWNTYPE                                    =1174405130;
    public boolean APP_PATH_UNKNOWNTYPE()
    {
        return (mFullErrCode==1174405130);
    }

    public boolean UNKNOWNTYPE()
    {
        return APP_PATH_UNKNOWNTYPE();
    }



    /**
     * PATH detail 11.
     */
    public static final int E_APP_PATH_TOONEW                                    =1174405131;
    public boolean APP_PATH_TOONEW()
    {
        return (mFullErrCode==1174405131);
    }

    public boolean TOONEW()
    {
        return APP_PATH_TOONEW();
    }



    /**
     * PATH detail 12.
     */
    public static final int E_APP_PATH_CHANGING                                    =1174405132;
    public boolean APP_PATH_CHANGING()
    {
        return (mFullErrCode==1174405132);
    }

    public boolean CHANGING()
    {
        return APP_PATH_CHANGING();
    }



    /**
     * PATH detail 13.
     */
    public static final int E_APP_PATH_BADXATTR                                    =1174405133;
    public boolean APP_PATH_BADXATTR()
    {
        return (mFullErrCode==1174405133);
    }

    public boolean BADXATTR()
    {
        return APP_PATH_BADXATTR();
    }



    /**
     * PATH detail 90: 1174405120 plus 90. toString prints it as OTHER(90), and a bare detail such
     * as 14 or 89 gets no name.
     */
    public static final int E_APP_PATH_OTHER                                    =1174405210;
    public boolean APP_PATH_OTHER()
    {
        return (mFullErrCode==1174405210);
    }

    public boolean OTHER()
    {
        return APP_PATH_OTHER();
    }




    /**
     * Level 2, family 4.
     */
    public boolean APP_PROV()
    {
        return (mL1 == 2)&&(mL2 == 4);
    }

    public boolean APP_PROV( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 4)&&(mL3==iRef);
    }

    public boolean APP_PROV(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 4)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean PROV()
    {
        return APP_PROV();
    }

    public boolean PROV( int iRef)
    {
        return APP_PROV(iRef);
    }

    public boolean PROV(int iLo, int iHi)
    {
        return APP_PROV(iLo,iHi);
    }


    /**
     * PROV detail 1 on the base 1140850688.
     */
    public static final int E_APP_PROV_ALREADYDONE                                    =1140850689;
    public boolean APP_PROV_ALREADYDONE()
    {
        return (mFullErrCode==1140850689);
    }

    public boolean ALREADYDONE()
    {
        return APP_PROV_ALREADYDONE();
    }



    /**
     * PROV detail 2.
     */
    public static final int E_APP_PROV_USEREXISTS                                    =1140850690;
    public boolean APP_PROV_USEREXISTS()
    {
        return (mFullErrCode==1140850690);
    }

    public boolean USEREXISTS()
    {
        return APP_PROV_USEREXISTS();
    }



    /**
     * PROV detail 3.
     */
    public static final int E_APP_PROV_USERNOTEXISTS                                    =1140850691;
    public boolean APP_PROV_USERNOTEXISTS()
    {
        return (mFullErrCode==1140850691);
    }

    public boolean USERNOTEXISTS()
    {
        return APP_PROV_USERNOTEXISTS();
    }




    /**
     * Level 2, family 7.
     */
    public boolean APP_PUSH()
    {
        return (mL1 == 2)&&(mL2 == 7);
    }

    public boolean APP_PUSH( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 7)&&(mL3==iRef);
    }

    public boolean APP_PUSH(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 7)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean PUSH()
    {
        return APP_PUSH();
    }

    public boolean PUSH( int iRef)
    {
        return APP_PUSH(iRef);
    }

    public boolean PUSH(int iLo, int iHi)
    {
        return APP_PUSH(iLo,iHi);
    }


    /**
     * PUSH detail 1 on the base 1191182336. STALE() is this PUSH code; the NET/API codes whose
     * names end in STALE have their own longer names.
     */
    public static final int E_APP_PUSH_STALE                                    =1191182337;
    public boolean APP_PUSH_STALE()
    {
        return (mFullErrCode==1191182337);
    }

    public boolean STALE()
    {
        return APP_PUSH_STALE();
    }



    /**
     * PUSH detail 2. It has no short alias because FULL() is the MSGQUEUE check, and no short E_
     * constant carries this value.
     */
    public static final int E_APP_PUSH_FULL                                    =1191182338;
    public boolean APP_PUSH_FULL()
    {
        return (mFullErrCode==1191182338);
    }

    /**
     * PUSH detail 3.
     */
    public static final int E_APP_PUSH_PRUNE                                    =1191182339;
    public boolean APP_PUSH_PRUNE()
    {
        return (mFullErrCode==1191182339);
    }

    public boolean PRUNE()
    {
        return APP_PUSH_PRUNE();
    }



    /**
     * PUSH detail 4.
     */
    public static final int E_APP_PUSH_MOVEINPROG                                    =1191182340;
    public boolean APP_PUSH_MOVEINPROG()
    {
        return (mFullErrCode==1191182340);
    }

    public boolean MOVEINPROG()
    {
        return APP_PUSH_MOVEINPROG();
    }



    /**
     * PUSH detail 5.
     */
    public static final int E_APP_PUSH_DELINPROG                                    =1191182341;
    public boolean APP_PUSH_DELINPROG()
    {
        return (mFullErrCode==1191182341);
    }

    public boolean DELINPROG()
    {
        return APP_PUSH_DELINPROG();
    }



    /**
     * PUSH detail 6.
     */
    public static final int E_APP_PUSH_ILLEGALMOVE                                    =1191182342;
    public boolean APP_PUSH_ILLEGALMOVE()
    {
        return (mFullErrCode==1191182342);
    }

    public boolean ILLEGALMOVE()
    {
        return APP_PUSH_ILLEGALMOVE();
    }



    /**
     * PUSH detail 7.
     */
    public static final int E_APP_PUSH_REATTACHDELAY                                    =1191182343;
    public boolean APP_PUSH_REATTACHDELAY()
    {
        return (mFullErrCode==1191182343);
    }

    public boolean REATTACHDELAY()
    {
        return APP_PUSH_REATTACHDELAY();
    }



    /**
     * PUSH detail 8.
     */
    public static final int E_APP_PUSH_REATTACHFAIL                                    =1191182344;
    public boolean APP_PUSH_REATTACHFAIL()
    {
        return (mFullErrCode==1191182344);
    }

    public boolean REATTACHFAIL()
    {
        return APP_PUSH_REATTACHFAIL();
    }



    /**
     * PUSH detail 9; PUSH details 1 to 9 are all named, so PUSH(1, 9) matches exactly these nine
     * codes.
     */
    public static final int E_APP_PUSH_CREATEFAIL                                    =1191182345;
    public boolean APP_PUSH_CREATEFAIL()
    {
        return (mFullErrCode==1191182345);
    }

    public boolean CREATEFAIL()
    {
        return APP_PUSH_CREATEFAIL();
    }




    /**
     * Level 2, family 8.
     */
    public boolean APP_RECON()
    {
        return (mL1 == 2)&&(mL2 == 8);
    }

    public boolean APP_RECON( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 8)&&(mL3==iRef);
    }

    public boolean APP_RECON(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 8)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean RECON()
    {
        return APP_RECON();
    }

    public boolean RECON( int iRef)
    {
        return APP_RECON(iRef);
    }

    public boolean RECON(int iLo, int iHi)
    {
        return APP_RECON(iLo,iHi);
    }


    /**
     * RECON detail 1 on the base 1207959552.
     */
    public static final int E_APP_RECON_NOTBACKEDUP                                    =1207959553;
    public boolean APP_RECON_NOTBACKEDUP()
    {
        return (mFullErrCode==1207959553);
    }

    public boolean NOTBACKEDUP()
    {
        return APP_RECON_NOTBACKEDUP();
    }



    /**
     * RECON detail 2. UNSAFE's CONTAINSFILEINUSE is a different code; the two names differ, so
     * each keeps its own short alias.
     */
    public static final int E_APP_RECON_FILEINUSE                                    =1207959554;
    public boolean APP_RECON_FILEINUSE()
    {
        return (mFullErrCode==1207959554);
    }

    public boolean FILEINUSE()
    {
        return APP_RECON_FILEINUSE();
    }



    /**
     * RECON detail 3.
     */
    public static final int E_APP_RECON_COPYTOVAULTSTALE                                    =1207959555;
    public boolean APP_RECON_COPYTOVAULTSTALE()
    {
        return (mFullErrCode==1207959555);
    }

    public boolean COPYTOVAULTSTALE()
    {
        return APP_RECON_COPYTOVAULTSTALE();
    }



    /**
     * RECON detail 4.
     */
    public static final int E_APP_RECON_NOENTRY                                    =1207959556;
    public boolean APP_RECON_NOENTRY()
    {
        return (mFullErrCode==1207959556);
    }

    public boolean NOENTRY()
    {
        return APP_RECON_NOENTRY();
    }




    /**
     * Level 2, family 9.
     */
    public boolean APP_UNSAFE()
    {
        return (mL1 == 2)&&(mL2 == 9);
    }

    public boolean APP_UNSAFE( int iRef)
    {
        return (mL1 == 2)&&(mL2 == 9)&&(mL3==iRef);
    }

    public boolean APP_UNSAFE(int iLo, int iHi)
    {
        return (mL1 == 2)&&(mL2 == 9)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean UNSAFE()
    {
        return APP_UNSAFE();
    }

    public boolean UNSAFE( int iRef)
    {
        return APP_UNSAFE(iRef);
    }

    public boolean UNSAFE(int iLo, int iHi)
    {
        return APP_UNSAFE(iLo,iHi);
    }


    /**
     * UNSAFE detail 1 on the base 1224736768.
     */
    public static final int E_APP_UNSAFE_CONTAINSFILEINUSE                                    =1224736769;
    public boolean APP_UNSAFE_CONTAINSFILEINUSE()
    {
        return (mFullErrCode==1224736769);
    }

    public boolean CONTAINSFILEINUSE()
    {
        return APP_UNSAFE_CONTAINSFILEINUSE();
    }



    /**
     * UNSAFE detail 2.
     */
    public static final int E_APP_UNSAFE_CONTAINSEXCLUDEDITEMS                                    =1224736770;
    public boolean APP_UNSAFE_CONTAINSEXCLUDEDITEMS()
    {
        return (mFullErrCode==1224736770);
    }

    public boolean CONTAINSEXCLUDEDITEMS()
    {
        return APP_UNSAFE_CONTAINSEXCLUDEDITEMS();
    }



    /**
     * UNSAFE detail 3.
     */
    public static final int E_APP_UNSAFE_CONTAINSDIRTYITEMS                                    =1224736771;
    public boolean APP_UNSAFE_CONTAINSDIRTYITEMS()
    {
        return (mFullErrCode==1224736771);
    }

    public boolean CONTAINSDIRTYITEMS()
    {
        return APP_UNSAFE_CONTAINSDIRTYITEMS();
    }



    /**
     * UNSAFE detail 4.
     */
    public static final int E_APP_UNSAFE_ERRORSDELETINGCHILDREN                                    =1224736772;
    public boolean APP_UNSAFE_ERRORSDELETINGCHILDREN()
    {
        return (mFullErrCode==1224736772);
    }

    public boolean ERRORSDELETINGCHILDREN()
    {
        return APP_UNSAFE_ERRORSDELETINGCHILDREN();
    }



    /**
     * UNSAFE detail 5.
     */
    public static final int E_APP_UNSAFE_MISSINGSHAREHISTID                                    =1224736773;
    public boolean APP_UNSAFE_MISSINGSHAREHISTID()
    {
        return (mFullErrCode==1224736773);
    }

    public boolean MISSINGSHAREHISTID()
    {
        return APP_UNSAFE_MISSINGSHAREHISTID();
    }



    /**
     * UNSAFE detail 6, the last named UNSAFE code.
     */
    public static final int E_APP_UNSAFE_ITEMPRESERVED                                    =1224736774;
    public boolean APP_UNSAFE_ITEMPRESERVED()
    {
        return (mFullErrCode==1224736774);
    }

    public boolean ITEMPRESERVED()
    {
        return APP_UNSAFE_ITEMPRESERVED();
    }




    /**
     * True for top level 1. The NET families checked below are CURL 1, HTTP 2 and API 3. Since
     * 1<<29 is 536870912, every NET code lies between 536870912 and 1073741823.
     */
    public boolean NET()
    {
        return (mL1 == 1);
    }


      /**
       * Level 1, family 3, on the base 587202560.
       */
      public boolean NET_API()
    {
        return (mL1 == 1)&&(mL2 == 3);
    }

    /**
     * Exact API detail. Example: NET_API(8000) is true only for 587210560.
     */
    public boolean NET_API( int iRef)
    {
        return (mL1 == 1)&&(mL2 == 3)&&(mL3==iRef);
    }

    /**
     * Inclusive range over API details; NET_API(8000, 8130) covers all the AUTH-style codes from
     * AUTHNOTPRO to OOPS1 and excludes TRYAGAIN (99).
     */
    public boolean NET_API(int iLo, int iHi)
    {
        return (mL1 == 1)&&(mL2 == 3)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean API()
    {
        return NET_API();
    }

    public boolean API( int iRef)
    {
        return NET_API(iRef);
    }

    public boolean API(int iLo, int iHi)
    {
        return NET_API(iLo,iHi);
    }


    /**
     * 587210560 is 536870912 plus 3<<24 (50331648) plus 8000: API detail 8000. The 8000-range
     * details run 8000 to 8008, 8018 to 8028 and 8050 to 8052, plus 8130 for OOPS1.
     */
    public static final int E_NET_API_AUTHNOTPRO                                    =587210560;
    public boolean NET_API_AUTHNOTPRO()
    {
        return (mFullErrCode==587210560);
    }

    public boolean AUTHNOTPRO()
    {
        return NET_API_AUTHNOTPRO();
    }



    /**
     * API detail 8001.
     */
    public static final int E_NET_API_VERIFYEMAIL                                    =587210561;
    public boolean NET_API_VERIFYEMAIL()
    {
        return (mFullErrCode==587210561);
    }

    public boolean VERIFYEMAIL()
    {
        return NET_API_VERIFYEMAIL();
    }



    /**
     * API detail 8002.
     */
    public static final int E_NET_API_AUTHREADONLY                                    =587210562;
    public boolean NET_API_AUTHREADONLY()
    {
        return (mFullErrCode==587210562);
    }

    public boolean AUTHREADONLY()
    {
        return NET_API_AUTHREADONLY();
    }



    /**
     * API detail 8003.
     */
    public static final int E_NET_API_AUTHDISKLIMIT                                    =587210563;
    public boolean NET_API_AUTHDISKLIMIT()
    {
        return (mFullErrCode==587210563);
    }

    public boolean AUTHDISKLIMIT()
    {
        return NET_API_AUTHDISKLIMIT();
    }



    /**
     * API detail 8004.
     */
    public static final int E_NET_API_AUTHIPRATELIMIT                                    =587210564;
    public boolean NET_API_AUTHIPRATELIMIT()
    {
        return (mFullErrCode==587210564);
    }

    public boolean AUTHIPRATELIMIT()
    {
        return NET_API_AUTHIPRATELIMIT();
    }



    /**
     * API detail 8005.
     */
    public static final int E_NET_API_AUTHSHAREADMIN                                    =587210565;
    public boolean NET_API_AUTHSHAREADMIN()
    {
        return (mFullErrCode==587210565);
    }

    public boolean AUTHSHAREADMIN()
    {
        return NET_API_AUTHSHAREADMIN();
    }



    /**
     * API detail 8006.
     */
    public static final int E_NET_API_AUTHEMAILRATELIMIT                                    =587210566;
    public boolean NET_API_AUTHEMAILRATELIMIT()
    {
        return (mFullErrCode==587210566);
    }

    public boolean AUTHEMAILRATELIMIT()
    {
        return NET_API_AUTHEMAILRATELIMIT();
    }



    /**
     * API detail 8007.
     */
    public static final int E_NET_API_AUTHMULTICHILDLIMIT                                    =587210567;
    public boolean NET_API_AUTHMULTICHILDLIMIT()
    {
        return (mFullErrCode==587210567);
    }

    public boolean AUTHMULTICHILDLIMIT()
    {
        return NET_API_AUTHMULTICHILDLIMIT();
    }



    /**
     * API detail 8008, the end of the first run; 8009 to 8017 have no named constant.
     */
    public static final int E_NET_API_AUTHMULTIADMINREQ                                    =587210568;
    public boolean NET_API_AUTHMULTIADMINREQ()
    {
        return (mFullErrCode==587210568);
    }

    public boolean AUTHMULTIADMINREQ()
    {
        return NET_API_AUTHMULTIADMINREQ();
    }



    /**
     * API detail 8018, the start of the second run that ends at 8028.
     */
    public static final int E_NET_API_AUTHLINKPASSREQ                                    =587210578;
    public boolean NET_API_AUTHLINKPASSREQ()
    {
        return (mFullErrCode==587210578);
    }

    public boolean AUTHLINKPASSREQ()
    {
        return NET_API_AUTHLINKPASSREQ();
    }



    /**
     * API detail 8019.
     */
    public static final int E_NET_API_AUTHLINKPASSERR                                    =587210579;
    public boolean NET_API_AUTHLINKPASSERR()
    {
        return (mFullErrCode==587210579);
    }

    public boolean AUTHLINKPASSERR()
    {
        return NET_API_AUTHLINKPASSERR();
    }



    /**
     * API detail 8020.
     */
    public static final int E_NET_API_AUTHLINKEXPIRED                                    =587210580;
    public boolean NET_API_AUTHLINKEXPIRED()
    {
        return (mFullErrCode==587210580);
    }

    public boolean AUTHLINKEXPIRED()
    {
        return NET_API_AUTHLINKEXPIRED();
    }



    /**
     * API detail 8021.
     */
    public static final int E_NET_API_AUTHLINKDLLIMIT                                    =587210581;
    public boolean NET_API_AUTHLINKDLLIMIT()
    {
        return (mFullErrCode==587210581);
    }

    public boolean AUTHLINKDLLIMIT()
    {
        return NET_API_AUTHLINKDLLIMIT();
    }



    /**
     * API detail 8022.
     */
    public static final int E_NET_API_AUTHENTERTWOFACODE                                    =587210582;
    public boolean NET_API_AUTHENTERTWOFACODE()
    {
        return (mFullErrCode==587210582);
    }

    public boolean AUTHENTERTWOFACODE()
    {
        return NET_API_AUTHENTERTWOFACODE();
    }



    /**
     * API detail 8023.
     */
    public static final int E_NET_API_AUTHINVALIDTWOFACODE                                    =587210583;
    public boolean NET_API_AUTHINVALIDTWOFACODE()
    {
        return (mFullErrCode==587210583);
    }

    public boolean AUTHINVALIDTWOFACODE()
    {
        return NET_API_AUTHINVALIDTWOFACODE();
    }



    /**
     * API detail 8024.
     */
    public static final int E_NET_API_BADUSERPASS                                    =587210584;
    public boolean NET_API_BADUSERPASS()
    {
        return (mFullErrCode==587210584);
    }

    public boolean BADUSERPASS()
    {
        return NET_API_BADUSERPASS();
    }



    /**
     * API detail 8025.
     */
    public static final int E_NET_API_AUTHLINKSUSPENDED                                    =587210585;
    public boolean NET_API_AUTHLINKSUSPENDED()
    {
        return (mFullErrCode==587210585);
    }

    public boolean AUTHLINKSUSPENDED()
    {
        return NET_API_AUTHLINKSUSPENDED();
    }



    /**
     * API detail 8026.
     */
    public static final int E_NET_API_AUTHLINKDELETED                                    =587210586;
    public boolean NET_API_AUTHLINKDELETED()
    {
        return (mFullErrCode==587210586);
    }

    public boolean AUTHLINKDELETED()
    {
        return NET_API_AUTHLINKDELETED();
    }



    /**
     * API detail 8027.
     */
    public static final int E_NET_API_AUTHSHAREOWNERLIMIT                                    =587210587;
    public boolean NET_API_AUTHSHAREOWNERLIMIT()
    {
        return (mFullErrCode==587210587);
    }

    public boolean AUTHSHAREOWNERLIMIT()
    {
        return NET_API_AUTHSHAREOWNERLIMIT();
    }



    /**
     * API detail 8028.
     */
    public static final int E_NET_API_HITLINKLIMIT                                    =587210588;
    public boolean NET_API_HITLINKLIMIT()
    {
        return (mFullErrCode==587210588);
    }

    public boolean HITLINKLIMIT()
    {
        return NET_API_HITLINKLIMIT();
    }



    /**
     * API detail 8050, the start of the third run, 8050 to 8052.
     */
    public static final int E_NET_API_AUTHSTATUSACCTCANCEL                                    =587210610;
    public boolean NET_API_AUTHSTATUSACCTCANCEL()
    {
        return (mFullErrCode==587210610);
    }

    public boolean AUTHSTATUSACCTCANCEL()
    {
        return NET_API_AUTHSTATUSACCTCANCEL();
    }



    /**
     * API detail 8051.
     */
    public static final int E_NET_API_AUTHSTATUSACCTSUSP                                    =587210611;
    public boolean NET_API_AUTHSTATUSACCTSUSP()
    {
        return (mFullErrCode==587210611);
    }

    public boolean AUTHSTATUSACCTSUSP()
    {
        return NET_API_AUTHSTATUSACCTSUSP();
    }



    /**
     * API detail 8052. E_NET_API_USERNOTACTIVE below holds the same value.
     */
    public static final int E_NET_API_AUTHSTATUSACCTHOLD                                    =587210612;
    public boolean NET_API_AUTHSTATUSACCTHOLD()
    {
        return (mFullErrCode==587210612);
    }

    public boolean AUTHSTATUSACCTHOLD()
    {
        return NET_API_AUTHSTATUSACCTHOLD();
    }



    /**
     * API detail 8130. Its alias OOPS1() is declared after USERNOTACTIVE; declaration order has no
     * effect on which method Java calls.
     */
    public static final int E_NET_API_OOPS1                                    =587210690;
    public boolean NET_API_OOPS1()
    {
        return (mFullErrCode==587210690);
    }

    /**
     * Same value as E_NET_API_AUTHSTATUSACCTHOLD (587210612, detail 8052), so this check and
     * NET_API_AUTHSTATUSACCTHOLD() give the same result for every code. toString tests
     * AUTHSTATUSACCTHOLD first and so never prints the name USERNOTACTIVE.
     */
    public static final int E_NET_API_USERNOTACTIVE                                    =587210612;
    public boolean NET_API_USERNOTACTIVE()
    {
        return (mFullErrCode==587210612);
    }

    /**
     * Alias with the same result as AUTHSTATUSACCTHOLD(), since both compare against 587210612.
     */
    public boolean USERNOTACTIVE()
    {
        return NET_API_USERNOTACTIVE();
    }


    public boolean OOPS1()
    {
        return NET_API_OOPS1();
    }



    /**
     * API detail 99: 587202560 plus 99.
     */
    public static final int E_NET_API_TRYAGAIN                                    =587202659;
    public boolean NET_API_TRYAGAIN()
    {
        return (mFullErrCode==587202659);
    }

    public boolean TRYAGAIN()
    {
        return NET_API_TRYAGAIN();
    }



    /**
     * API detail 98.
     */
    public static final int E_NET_API_MISSINGERRCODE                                    =587202658;
    public boolean NET_API_MISSINGERRCODE()
    {
        return (mFullErrCode==587202658);
    }

    public boolean MISSINGERRCODE()
    {
        return NET_API_MISSINGERRCODE();
    }



    /**
     * API detail 161; the next six constants take 162 to 167 in order.
     */
    public static final int E_NET_API_WEBSTALE                                    =587202721;
    public boolean NET_API_WEBSTALE()
    {
        return (mFullErrCode==587202721);
    }

    public boolean WEBSTALE()
    {
        return NET_API_WEBSTALE();
    }



    public static final int E_NET_API_SERVTIMESTALE                                    =587202722;
    public boolean NET_API_SERVTIMESTALE()
    {
        return (mFullErrCode==587202722);
    }

    public boolean SERVTIMESTALE()
    {
        return NET_API_SERVTIMESTALE();
    }



    public static final int E_NET_API_PUBLINKSTALE                                    =587202723;
    public boolean NET_API_PUBLINKSTALE()
    {
        return (mFullErrCode==587202723);
    }

    public boolean PUBLINKSTALE()
    {
        return NET_API_PUBLINKSTALE();
    }



    public static final int E_NET_API_SHARESTALE                                    =587202724;
    public boolean NET_API_SHARESTALE()
    {
        return (mFullErrCode==587202724);
    }

    public boolean SHARESTALE()
    {
        return NET_API_SHARESTALE();
    }



    public static final int E_NET_API_SOURCESTALE                                    =587202725;
    public boolean NET_API_SOURCESTALE()
    {
        return (mFullErrCode==587202725);
    }

    public boolean SOURCESTALE()
    {
        return NET_API_SOURCESTALE();
    }



    public static final int E_NET_API_TARGETSTALE                                    =587202726;
    public boolean NET_API_TARGETSTALE()
    {
        return (mFullErrCode==587202726);
    }

    public boolean TARGETSTALE()
    {
        return NET_API_TARGETSTALE();
    }



    public static final int E_NET_API_EMPTYLOCID                                    =587202727;
    public boolean NET_API_EMPTYLOCID()
    {
        return (mFullErrCode==587202727);
    }

    public boolean EMPTYLOCID()
    {
        return NET_API_EMPTYLOCID();
    }



    /**
     * API detail 171.
     */
    public static final int E_NET_API_NOSUCHBLOB                                    =587202731;
    public boolean NET_API_NOSUCHBLOB()
    {
        return (mFullErrCode==587202731);
    }

    public boolean NOSUCHBLOB()
    {
        return NET_API_NOSUCHBLOB();
    }



    /**
     * API detail 172.
     */
    public static final int E_NET_API_NOSUCHID                                    =587202732;
    public boolean NET_API_NOSUCHID()
    {
        return (mFullErrCode==587202732);
    }

    public boolean NOSUCHID()
    {
        return NET_API_NOSUCHID();
    }



    /**
     * API detail 176.
     */
    public static final int E_NET_API_ALREADYLOCKED                                    =587202736;
    public boolean NET_API_ALREADYLOCKED()
    {
        return (mFullErrCode==587202736);
    }

    public boolean ALREADYLOCKED()
    {
        return NET_API_ALREADYLOCKED();
    }



    /**
     * API detail 181.
     */
    public static final int E_NET_API_DUPLICATECACHEKEY                                    =587202741;
    public boolean NET_API_DUPLICATECACHEKEY()
    {
        return (mFullErrCode==587202741);
    }

    public boolean DUPLICATECACHEKEY()
    {
        return NET_API_DUPLICATECACHEKEY();
    }



    /**
     * API detail 182.
     */
    public static final int E_NET_API_MISSINGDATAKEY                                    =587202742;
    public boolean NET_API_MISSINGDATAKEY()
    {
        return (mFullErrCode==587202742);
    }

    public boolean MISSINGDATAKEY()
    {
        return NET_API_MISSINGDATAKEY();
    }



    /**
     * API detail 187.
     */
    public static final int E_NET_API_PARTIAL                                    =587202747;
    public boolean NET_API_PARTIAL()
    {
        return (mFullErrCode==587202747);
    }

    public boolean PARTIAL()
    {
        return NET_API_PARTIAL();
    }



    /**
     * API detail 188.
     */
    public static final int E_NET_API_STALELOCK                                    =587202748;
    public boolean NET_API_STALELOCK()
    {
        return (mFullErrCode==587202748);
    }

    public boolean STALELOCK()
    {
        return NET_API_STALELOCK();
    }



    /**
     * API detail 189.
     */
    public static final int E_NET_API_STALELOCKXXX                                    =587202749;
    public boolean NET_API_STALELOCKXXX()
    {
        return (mFullErrCode==587202749);
    }

    public boolean STALELOCKXXX()
    {
        return NET_API_STALELOCKXXX();
    }



    /**
     * API detail 190.
     */
    public static final int E_NET_API_NOSUCHDETACHID                                    =587202750;
    public boolean NET_API_NOSUCHDETACHID()
    {
        return (mFullErrCode==587202750);
    }

    public boolean NOSUCHDETACHID()
    {
        return NET_API_NOSUCHDETACHID();
    }



    /**
     * API detail 191.
     */
    public static final int E_NET_API_NOSUCHATTACHID                                    =587202751;
    public boolean NET_API_NOSUCHATTACHID()
    {
        return (mFullErrCode==587202751);
    }

    public boolean NOSUCHATTACHID()
    {
        return NET_API_NOSUCHATTACHID();
    }



    /**
     * API detail 192.
     */
    public static final int E_NET_API_BADDETACHSHAREID                                    =587202752;
    public boolean NET_API_BADDETACHSHAREID()
    {
        return (mFullErrCode==587202752);
    }

    public boolean BADDETACHSHAREID()
    {
        return NET_API_BADDETACHSHAREID();
    }



    /**
     * API detail 193.
     */
    public static final int E_NET_API_NOSUCHSHAREMEMBER                                    =587202753;
    public boolean NET_API_NOSUCHSHAREMEMBER()
    {
        return (mFullErrCode==587202753);
    }

    public boolean NOSUCHSHAREMEMBER()
    {
        return NET_API_NOSUCHSHAREMEMBER();
    }



    /**
     * API detail 195; no API constant has detail 194.
     */
    public static final int E_NET_API_INVALIDJOB                                    =587202755;
    public boolean NET_API_INVALIDJOB()
    {
        return (mFullErrCode==587202755);
    }

    public boolean INVALIDJOB()
    {
        return NET_API_INVALIDJOB();
    }



    /**
     * API detail 196.
     */
    public static final int E_NET_API_NOITEMSINPUT                                    =587202756;
    public boolean NET_API_NOITEMSINPUT()
    {
        return (mFullErrCode==587202756);
    }

    public boolean NOITEMSINPUT()
    {
        return NET_API_NOITEMSINPUT();
    }



    /**
     * API detail 197.
     */
    public static final int E_NET_API_PIDLOCKED                                    =587202757;
    public boolean NET_API_PIDLOCKED()
    {
        return (mFullErrCode==587202757);
    }

    public boolean PIDLOCKED()
    {
        return NET_API_PIDLOCKED();
    }



    /**
     * API detail 198.
     */
    public static final int E_NET_API_ITEMNOTFOUNDFORLOCK                                    =587202758;
    public boolean NET_API_ITEMNOTFOUNDFORLOCK()
    {
        return (mFullErrCode==587202758);
    }

    public boolean ITEMNOTFOUNDFORLOCK()
    {
        return NET_API_ITEMNOTFOUNDFORLOCK();
    }



    /**
     * API detail 199.
     */
    public static final int E_NET_API_MISCLOCKFAIL                                    =587202759;
    public boolean NET_API_MISCLOCKFAIL()
    {
        return (mFullErrCode==587202759);
    }

    public boolean MISCLOCKFAIL()
    {
        return NET_API_MISCLOCKFAIL();
    }



    /**
     * API detail 200.
     */
    public static final int E_NET_API_INVALIDCACHEKEY                                    =587202760;
    public boolean NET_API_INVALIDCACHEKEY()
    {
        return (mFullErrCode==587202760);
    }

    public boolean INVALIDCACHEKEY()
    {
        return NET_API_INVALIDCACHEKEY();
    }



    /**
     * API detail 300, the start of a run that ends at 303.
     */
    public static final int E_NET_API_UPLOADPERMDENIED                                    =587202860;
    public boolean NET_API_UPLOADPERMDENIED()
    {
        return (mFullErrCode==587202860);
    }

    public boolean UPLOADPERMDENIED()
    {
        return NET_API_UPLOADPERMDENIED();
    }



    /**
     * API detail 301.
     */
    public static final int E_NET_API_SHAREINSHARE                                    =587202861;
    public boolean NET_API_SHAREINSHARE()
    {
        return (mFullErrCode==587202861);
    }

    public boolean SHAREINSHARE()
    {
        return NET_API_SHAREINSHARE();
    }



    /**
     * API detail 302.
     */
    public static final int E_NET_API_EMPTYFILEDIGEST                                    =587202862;
    public boolean NET_API_EMPTYFILEDIGEST()
    {
        return (mFullErrCode==587202862);
    }

    public boolean EMPTYFILEDIGEST()
    {
        return NET_API_EMPTYFILEDIGEST();
    }



    /**
     * API detail 303.
     */
    public static final int E_NET_API_CROSSREGIONSHARE                                    =587202863;
    public boolean NET_API_CROSSREGIONSHARE()
    {
        return (mFullErrCode==587202863);
    }

    public boolean CROSSREGIONSHARE()
    {
        return NET_API_CROSSREGIONSHARE();
    }



    /**
     * API detail 400. The HTTP family below carries the same detail numbers under family 2: 400
     * here is 587202960, there it is 570425744.
     */
    public static final int E_NET_API_BADREQ                                    =587202960;
    public boolean NET_API_BADREQ()
    {
        return (mFullErrCode==587202960);
    }

    public boolean BADREQ()
    {
        return NET_API_BADREQ();
    }



    /**
     * API detail 401; UNAUTHORIZED() maps here, and the HTTP 401 code has only its prefixed check.
     */
    public static final int E_NET_API_UNAUTHORIZED                                    =587202961;
    public boolean NET_API_UNAUTHORIZED()
    {
        return (mFullErrCode==587202961);
    }

    public boolean UNAUTHORIZED()
    {
        return NET_API_UNAUTHORIZED();
    }



    /**
     * API detail 403. AUTHFORBIDDEN() is true for this code, while FORBIDDEN() is the HTTP 403
     * check.
     */
    public static final int E_NET_API_AUTHFORBIDDEN                                    =587202963;
    public boolean NET_API_AUTHFORBIDDEN()
    {
        return (mFullErrCode==587202963);
    }

    public boolean AUTHFORBIDDEN()
    {
        return NET_API_AUTHFORBIDDEN();
    }



    /**
     * API detail 404 (587202964). No short alias, since NOTFOUND() is the MISC check; toString
     * still names it through this prefixed method.
     */
    public static final int E_NET_API_NOTFOUND                                    =587202964;
    public boolean NET_API_NOTFOUND()
    {
        return (mFullErrCode==587202964);
    }

    /**
     * API detail 425.
     */
    public static final int E_NET_API_SERVERQUOTA                                    =587202985;
    public boolean NET_API_SERVERQUOTA()
    {
        return (mFullErrCode==587202985);
    }

    public boolean SERVERQUOTA()
    {
        return NET_API_SERVERQUOTA();
    }



    /**
     * API detail 426.
     */
    public static final int E_NET_API_SERVERNODEDUP                                    =587202986;
    public boolean NET_API_SERVERNODEDUP()
    {
        return (mFullErrCode==587202986);
    }

    public boolean SERVERNODEDUP()
    {
        return NET_API_SERVERNODEDUP();
    }



    /**
     * API detail 500, the start of a run up to 507 that continues at 509 and 510.
     */
    public static final int E_NET_API_INTERNALERROR                                    =587203060;
    public boolean NET_API_INTERNALERROR()
    {
        return (mFullErrCode==587203060);
    }

    public boolean INTERNALERROR()
    {
        return NET_API_INTERNALERROR();
    }



    /**
     * API detail 501.
     */
    public static final int E_NET_API_NOTIMPLEMENT                                    =587203061;
    public boolean NET_API_NOTIMPLEMENT()
    {
        return (mFullErrCode==587203061);
    }

    public boolean NOTIMPLEMENT()
    {
        return NET_API_NOTIMPLEMENT();
    }



    /**
     * API detail 502.
     */
    public static final int E_NET_API_BADGATEWAY                                    =587203062;
    public boolean NET_API_BADGATEWAY()
    {
        return (mFullErrCode==587203062);
    }

    public boolean BADGATEWAY()
    {
        return NET_API_BADGATEWAY();
    }



    /**
     * API detail 503.
     */
    public static final int E_NET_API_SERVUNAVAIL                                    =587203063;
    public boolean NET_API_SERVUNAVAIL()
    {
        return (mFullErrCode==587203063);
    }

    public boolean SERVUNAVAIL()
    {
        return NET_API_SERVUNAVAIL();
    }



    /**
     * API detail 504.
     */
    public static final int E_NET_API_GWTIMEOUT                                    =587203064;
    public boolean NET_API_GWTIMEOUT()
    {
        return (mFullErrCode==587203064);
    }

    public boolean GWTIMEOUT()
    {
        return NET_API_GWTIMEOUT();
    }



    /**
     * API detail 505.
     */
    public static final int E_NET_API_VERNOSUPPORT                                    =587203065;
    public boolean NET_API_VERNOSUPPORT()
    {
        return (mFullErrCode==587203065);
    }

    public boolean VERNOSUPPORT()
    {
        return NET_API_VERNOSUPPORT();
    }



    /**
     * API detail 506.
     */
    public static final int E_NET_API_VARALSONEGOT                                    =587203066;
    public boolean NET_API_VARALSONEGOT()
    {
        return (mFullErrCode==587203066);
    }

    public boolean VARALSONEGOT()
    {
        return NET_API_VARALSONEGOT();
    }



    /**
     * API detail 507.
     */
    public static final int E_NET_API_INSUFFSTORAGE                                    =587203067;
    public boolean NET_API_INSUFFSTORAGE()
    {
        return (mFullErrCode==587203067);
    }

    public boolean INSUFFSTORAGE()
    {
        return NET_API_INSUFFSTORAGE();
    }



    /**
     * API detail 509; no API constant has detail 508.
     */
    public static final int E_NET_API_BANDWIDTHLMT                                    =587203069;
    public boolean NET_API_BANDWIDTHLMT()
    {
        return (mFullErrCode==587203069);
    }

    public boolean BANDWIDTHLMT()
    {
        return NET_API_BANDWIDTHLMT();
    }



    /**
     * API detail 510.
     */
    public static final int E_NET_API_NOTEXTENDED                                    =587203070;
    public boolean NET_API_NOTEXTENDED()
    {
        return (mFullErrCode==587203070);
    }

    public boolean NOTEXTENDED()
    {
        return NET_API_NOTEXTENDED();
    }



    /**
     * API detail 523.
     */
    public static final int E_NET_API_INTERNALSERVER                                    =587203083;
    public boolean NET_API_INTERNALSERVER()
    {
        return (mFullErrCode==587203083);
    }

    public boolean INTERNALSERVER()
    {
        return NET_API_INTERNALSERVER();
    }



    /**
     * API detail 555.
     */
    public static final int E_NET_API_OVERDISKQUOTA                                    =587203115;
    public boolean NET_API_OVERDISKQUOTA()
    {
        return (mFullErrCode==587203115);
    }

    public boolean OVERDISKQUOTA()
    {
        return NET_API_OVERDISKQUOTA();
    }



    /**
     * API detail 601, the start of a run up to 607.
     */
    public static final int E_NET_API_DESTNOTEXIST                                    =587203161;
    public boolean NET_API_DESTNOTEXIST()
    {
        return (mFullErrCode==587203161);
    }

    public boolean DESTNOTEXIST()
    {
        return NET_API_DESTNOTEXIST();
    }



    /**
     * API detail 602.
     */
    public static final int E_NET_API_SRCNOTEXIST                                    =587203162;
    public boolean NET_API_SRCNOTEXIST()
    {
        return (mFullErrCode==587203162);
    }

    public boolean SRCNOTEXIST()
    {
        return NET_API_SRCNOTEXIST();
    }



    /**
     * API detail 603.
     */
    public static final int E_NET_API_MISSINGBLOBCHUNK                                    =587203163;
    public boolean NET_API_MISSINGBLOBCHUNK()
    {
        return (mFullErrCode==587203163);
    }

    public boolean MISSINGBLOBCHUNK()
    {
        return NET_API_MISSINGBLOBCHUNK();
    }



    /**
     * API detail 604.
     */
    public static final int E_NET_API_MISSINGPUTPID                                    =587203164;
    public boolean NET_API_MISSINGPUTPID()
    {
        return (mFullErrCode==587203164);
    }

    public boolean MISSINGPUTPID()
    {
        return NET_API_MISSINGPUTPID();
    }



    /**
     * API detail 605.
     */
    public static final int E_NET_API_MISSINGDELPID                                    =587203165;
    public boolean NET_API_MISSINGDELPID()
    {
        return (mFullErrCode==587203165);
    }

    public boolean MISSINGDELPID()
    {
        return NET_API_MISSINGDELPID();
    }



    /**
     * API detail 606.
     */
    public static final int E_NET_API_MISSINGDELSYNCID                                    =587203166;
    public boolean NET_API_MISSINGDELSYNCID()
    {
        return (mFullErrCode==587203166);
    }

    public boolean MISSINGDELSYNCID()
    {
        return NET_API_MISSINGDELSYNCID();
    }



    /**
     * API detail 607.
     */
    public static final int E_NET_API_MISSINGTRANSLATIONS                                    =587203167;
    public boolean NET_API_MISSINGTRANSLATIONS()
    {
        return (mFullErrCode==587203167);
    }

    public boolean MISSINGTRANSLATIONS()
    {
        return NET_API_MISSINGTRANSLATIONS();
    }



    /**
     * API detail 1680, with DEADLOCK at 1681; these sit between the 607 run and the 8000 range.
     */
    public static final int E_NET_API_GETLOCK                                    =587204240;
    public boolean NET_API_GETLOCK()
    {
        return (mFullErrCode==587204240);
    }

    public boolean GETLOCK()
    {
        return NET_API_GETLOCK();
    }



    /**
     * API detail 1681.
     */
    public static final int E_NET_API_DEADLOCK                                    =587204241;
    public boolean NET_API_DEADLOCK()
    {
        return (mFullErrCode==587204241);
    }

    public boolean DEADLOCK()
    {
        return NET_API_DEADLOCK();
    }




    /**
     * Level 1, family 1, on the base 553648128.
     */
    public boolean NET_CURL()
    {
        return (mL1 == 1)&&(mL2 == 1);
    }

    /**
     * Exact CURL detail; NET_CURL(28) is true only for 553648156, the TIMEOUT code.
     */
    public boolean NET_CURL( int iRef)
    {
        return (mL1 == 1)&&(mL2 == 1)&&(mL3==iRef);
    }

    /**
     * Inclusive range over CURL details; NET_CURL(1, 100) spans every named CURL code, but also
     * the unnamed gaps such as 10 to 15.
     */
    public boolean NET_CURL(int iLo, int iHi)
    {
        return (mL1 == 1)&&(mL2 == 1)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean CURL()
    {
        return NET_CURL();
    }

    public boolean CURL( int iRef)
    {
        return NET_CURL(iRef);
    }

    public boolean CURL(int iLo, int iHi)
    {
        return NET_CURL(iLo,iHi);
    }


    /**
     * 553648129 is 536870912 plus 16777216 plus 1: CURL detail 1.
     */
    public static final int E_NET_CURL_UNSUPPORTPROTO                                    =553648129;
    public boolean NET_CURL_UNSUPPORTPROTO()
    {
        return (mFullErrCode==553648129);
    }

    public boolean UNSUPPORTPROTO()
    {
        return NET_CURL_UNSUPPORTPROTO();
    }



    /**
     * CURL detail 2.
     */
    public static final int E_NET_CURL_FAILINIT                                    =553648130;
    public boolean NET_CURL_FAILINIT()
    {
        return (mFullErrCode==553648130);
    }

    public boolean FAILINIT()
    {
        return NET_CURL_FAILINIT();
    }



    /**
     * CURL detail 3.
     */
    public static final int E_NET_CURL_URLMALFORMAT                                    =553648131;
    public boolean NET_CURL_URLMALFORMAT()
    {
        return (mFullErrCode==553648131);
    }

    public boolean URLMALFORMAT()
    {
        return NET_CURL_URLMALFORMAT();
    }



    /**
     * CURL detail 4.
     */
    public static final int E_NET_CURL_NOTBUILDIN                                    =553648132;
    public boolean NET_CURL_NOTBUILDIN()
    {
        return (mFullErrCode==553648132);
    }

    public boolean NOTBUILDIN()
    {
        return NET_CURL_NOTBUILDIN();
    }



    /**
     * CURL detail 5.
     */
    public static final int E_NET_CURL_PROXYRESOLVE                                    =553648133;
    public boolean NET_CURL_PROXYRESOLVE()
    {
        return (mFullErrCode==553648133);
    }

    public boolean PROXYRESOLVE()
    {
        return NET_CURL_PROXYRESOLVE();
    }



    /**
     * CURL detail 6.
     */
    public static final int E_NET_CURL_HOSTNAMERESOLVE                                    =553648134;
    public boolean NET_CURL_HOSTNAMERESOLVE()
    {
        return (mFullErrCode==553648134);
    }

    public boolean HOSTNAMERESOLVE()
    {
        return NET_CURL_HOSTNAMERESOLVE();
    }



    /**
     * CURL detail 7.
     */
    public static final int E_NET_CURL_CONNECT                                    =553648135;
    public boolean NET_CURL_CONNECT()
    {
        return (mFullErrCode==553648135);
    }

    public boolean CONNECT()
    {
        return NET_CURL_CONNECT();
    }



    /**
     * CURL detail 8.
     */
    public static final int E_NET_CURL_WEIRDREPLY                                    =553648136;
    public boolean NET_CURL_WEIRDREPLY()
    {
        return (mFullErrCode==553648136);
    }

    public boolean WEIRDREPLY()
    {
        return NET_CURL_WEIRDREPLY();
    }



    /**
     * CURL detail 9.
     */
    public static final int E_NET_CURL_RMTACCESSDENY                                    =553648137;
    public boolean NET_CURL_RMTACCESSDENY()
    {
        return (mFullErrCode==553648137);
    }

    public boolean RMTACCESSDENY()
    {
        return NET_CURL_RMTACCESSDENY();
    }



    /**
     * CURL detail 16; details 10 to 15 have no named constant and toString prints them as bare
     * numbers.
     */
    public static final int E_NET_CURL_HTTP2                                    =553648144;
    public boolean NET_CURL_HTTP2()
    {
        return (mFullErrCode==553648144);
    }

    public boolean HTTP2()
    {
        return NET_CURL_HTTP2();
    }



    /**
     * CURL detail 18.
     */
    public static final int E_NET_CURL_PARTIALFILE                                    =553648146;
    public boolean NET_CURL_PARTIALFILE()
    {
        return (mFullErrCode==553648146);
    }

    public boolean PARTIALFILE()
    {
        return NET_CURL_PARTIALFILE();
    }



    /**
     * CURL detail 21.
     */
    public static final int E_NET_CURL_QUOTE                                    =553648149;
    public boolean NET_CURL_QUOTE()
    {
        return (mFullErrCode==553648149);
    }

    public boolean QUOTE()
    {
        return NET_CURL_QUOTE();
    }



    /**
     * CURL detail 22.
     */
    public static final int E_NET_CURL_RETURNED                                    =553648150;
    public boolean NET_CURL_RETURNED()
    {
        return (mFullErrCode==553648150);
    }

    public boolean RETURNED()
    {
        return NET_CURL_RETURNED();
    }



    /**
     * CURL detail 23.
     */
    public static final int E_NET_CURL_WRITE                                    =553648151;
    public boolean NET_CURL_WRITE()
    {
        return (mFullErrCode==553648151);
    }

    public boolean WRITE()
    {
        return NET_CURL_WRITE();
    }



    /**
     * CURL detail 25.
     */
    public static final int E_NET_CURL_UPLOADFAIL                                    =553648153;
    public boolean NET_CURL_UPLOADFAIL()
    {
        return (mFullErrCode==553648153);
    }

    public boolean UPLOADFAIL()
    {
        return NET_CURL_UPLOADFAIL();
    }



    /**
     * CURL detail 26.
     */
    public static final int E_NET_CURL_READ                                    =553648154;
    public boolean NET_CURL_READ()
    {
        return (mFullErrCode==553648154);
    }

    public boolean READ()
    {
        return NET_CURL_READ();
    }



    /**
     * CURL detail 27.
     */
    public static final int E_NET_CURL_OUTOFMEM                                    =553648155;
    public boolean NET_CURL_OUTOFMEM()
    {
        return (mFullErrCode==553648155);
    }

    public boolean OUTOFMEM()
    {
        return NET_CURL_OUTOFMEM();
    }



    /**
     * CURL detail 28.
     */
    public static final int E_NET_CURL_TIMEOUT                                    =553648156;
    public boolean NET_CURL_TIMEOUT()
    {
        return (mFullErrCode==553648156);
    }

    public boolean TIMEOUT()
    {
        return NET_CURL_TIMEOUT();
    }



    /**
     * CURL detail 33.
     */
    public static final int E_NET_CURL_RANGE                                    =553648161;
    public boolean NET_CURL_RANGE()
    {
        return (mFullErrCode==553648161);
    }

    public boolean RANGE()
    {
        return NET_CURL_RANGE();
    }



    /**
     * CURL detail 34.
     */
    public static final int E_NET_CURL_POST                                    =553648162;
    public boolean NET_CURL_POST()
    {
        return (mFullErrCode==553648162);
    }

    public boolean POST()
    {
        return NET_CURL_POST();
    }



    /**
     * CURL detail 35.
     */
    public static final int E_NET_CURL_SSLCONNECT                                    =553648163;
    public boolean NET_CURL_SSLCONNECT()
    {
        return (mFullErrCode==553648163);
    }

    public boolean SSLCONNECT()
    {
        return NET_CURL_SSLCONNECT();
    }



    /**
     * CURL detail 36.
     */
    public static final int E_NET_CURL_BADDOWNLOADRESUME                                    =553648164;
    public boolean NET_CURL_BADDOWNLOADRESUME()
    {
        return (mFullErrCode==553648164);
    }

    public boolean BADDOWNLOADRESUME()
    {
        return NET_CURL_BADDOWNLOADRESUME();
    }



    /**
     * CURL detail 37.
     */
    public static final int E_NET_CURL_FILECANTREAD                                    =553648165;
    public boolean NET_CURL_FILECANTREAD()
    {
        return (mFullErrCode==553648165);
    }

    public boolean FILECANTREAD()
    {
        return NET_CURL_FILECANTREAD();
    }



    /**
     * CURL detail 41.
     */
    public static final int E_NET_CURL_FUNCNOTFOUND                                    =553648169;
    public boolean NET_CURL_FUNCNOTFOUND()
    {
        return (mFullErrCode==553648169);
    }

    public boolean FUNCNOTFOUND()
    {
        return NET_CURL_FUNCNOTFOUND();
    }



    /**
     * CURL detail 42.
     */
    public static final int E_NET_CURL_ABORTEDCALLBACK                                    =553648170;
    public boolean NET_CURL_ABORTEDCALLBACK()
    {
        return (mFullErrCode==553648170);
    }

    public boolean ABORTEDCALLBACK()
    {
        return NET_CURL_ABORTEDCALLBACK();
    }



    /**
     * CURL detail 43.
     */
    public static final int E_NET_CURL_BADFUNCARG                                    =553648171;
    public boolean NET_CURL_BADFUNCARG()
    {
        return (mFullErrCode==553648171);
    }

    public boolean BADFUNCARG()
    {
        return NET_CURL_BADFUNCARG();
    }



    /**
     * CURL detail 45.
     */
    public static final int E_NET_CURL_INTERFACEFAIL                                    =553648173;
    public boolean NET_CURL_INTERFACEFAIL()
    {
        return (mFullErrCode==553648173);
    }

    public boolean INTERFACEFAIL()
    {
        return NET_CURL_INTERFACEFAIL();
    }



    /**
     * CURL detail 47.
     */
    public static final int E_NET_CURL_TOOMANYREDIRECT                                    =553648175;
    public boolean NET_CURL_TOOMANYREDIRECT()
    {
        return (mFullErrCode==553648175);
    }

    public boolean TOOMANYREDIRECT()
    {
        return NET_CURL_TOOMANYREDIRECT();
    }



    /**
     * CURL detail 48.
     */
    public static final int E_NET_CURL_UNKNOWNOPT                                    =553648176;
    public boolean NET_CURL_UNKNOWNOPT()
    {
        return (mFullErrCode==553648176);
    }

    public boolean UNKNOWNOPT()
    {
        return NET_CURL_UNKNOWNOPT();
    }



    /**
     * CURL detail 49.
     */
    public static final int E_NET_CURL_SETOPTSYNTAX                                    =553648177;
    public boolean NET_CURL_SETOPTSYNTAX()
    {
        return (mFullErrCode==553648177);
    }

    public boolean SETOPTSYNTAX()
    {
        return NET_CURL_SETOPTSYNTAX();
    }



    /**
     * CURL detail 52.
     */
    public static final int E_NET_CURL_GETNOTHING                                    =553648180;
    public boolean NET_CURL_GETNOTHING()
    {
        return (mFullErrCode==553648180);
    }

    public boolean GETNOTHING()
    {
        return NET_CURL_GETNOTHING();
    }



    /**
     * CURL detail 53.
     */
    public static final int E_NET_CURL_SSLENGINEMISS                                    =553648181;
    public boolean NET_CURL_SSLENGINEMISS()
    {
        return (mFullErrCode==553648181);
    }

    public boolean SSLENGINEMISS()
    {
        return NET_CURL_SSLENGINEMISS();
    }



    /**
     * CURL detail 54.
     */
    public static final int E_NET_CURL_SSLENGINESETFAIL                                    =553648182;
    public boolean NET_CURL_SSLENGINESETFAIL()
    {
        return (mFullErrCode==553648182);
    }

    public boolean SSLENGINESETFAIL()
    {
        return NET_CURL_SSLENGINESETFAIL();
    }



    /**
     * CURL detail 55.
     */
    public static final int E_NET_CURL_SEND                                    =553648183;
    public boolean NET_CURL_SEND()
    {
        return (mFullErrCode==553648183);
    }

    public boolean SEND()
    {
        return NET_CURL_SEND();
    }



    /**
     * CURL detail 56.
     */
    public static final int E_NET_CURL_RECV                                    =553648184;
    public boolean NET_CURL_RECV()
    {
        return (mFullErrCode==553648184);
    }

    public boolean RECV()
    {
        return NET_CURL_RECV();
    }



    /**
     * CURL detail 58.
     */
    public static final int E_NET_CURL_SSLCERTPROBLEM                                    =553648186;
    public boolean NET_CURL_SSLCERTPROBLEM()
    {
        return (mFullErrCode==553648186);
    }

    public boolean SSLCERTPROBLEM()
    {
        return NET_CURL_SSLCERTPROBLEM();
    }



    /**
     * CURL detail 59.
     */
    public static final int E_NET_CURL_SSHCIPHER                                    =553648187;
    public boolean NET_CURL_SSHCIPHER()
    {
        return (mFullErrCode==553648187);
    }

    public boolean SSHCIPHER()
    {
        return NET_CURL_SSHCIPHER();
    }



    /**
     * CURL detail 60.
     */
    public static final int E_NET_CURL_PEERFAILVERIFY                                    =553648188;
    public boolean NET_CURL_PEERFAILVERIFY()
    {
        return (mFullErrCode==553648188);
    }

    public boolean PEERFAILVERIFY()
    {
        return NET_CURL_PEERFAILVERIFY();
    }



    /**
     * CURL detail 61.
     */
    public static final int E_NET_CURL_BADCONTENTENCODE                                    =553648189;
    public boolean NET_CURL_BADCONTENTENCODE()
    {
        return (mFullErrCode==553648189);
    }

    public boolean BADCONTENTENCODE()
    {
        return NET_CURL_BADCONTENTENCODE();
    }



    /**
     * CURL detail 63.
     */
    public static final int E_NET_CURL_FILESIZEEXCEED                                    =553648191;
    public boolean NET_CURL_FILESIZEEXCEED()
    {
        return (mFullErrCode==553648191);
    }

    public boolean FILESIZEEXCEED()
    {
        return NET_CURL_FILESIZEEXCEED();
    }



    /**
     * CURL detail 65.
     */
    public static final int E_NET_CURL_SENDFAILREWIND                                    =553648193;
    public boolean NET_CURL_SENDFAILREWIND()
    {
        return (mFullErrCode==553648193);
    }

    public boolean SENDFAILREWIND()
    {
        return NET_CURL_SENDFAILREWIND();
    }



    /**
     * CURL detail 66.
     */
    public static final int E_NET_CURL_SSLENGINEINIT                                    =553648194;
    public boolean NET_CURL_SSLENGINEINIT()
    {
        return (mFullErrCode==553648194);
    }

    public boolean SSLENGINEINIT()
    {
        return NET_CURL_SSLENGINEINIT();
    }



    /**
     * CURL detail 67.
     */
    public static final int E_NET_CURL_LOGINDENIED                                    =553648195;
    public boolean NET_CURL_LOGINDENIED()
    {
        return (mFullErrCode==553648195);
    }

    public boolean LOGINDENIED()
    {
        return NET_CURL_LOGINDENIED();
    }



    /**
     * CURL detail 70.
     */
    public static final int E_NET_CURL_RMTDISKFULL                                    =553648198;
    public boolean NET_CURL_RMTDISKFULL()
    {
        return (mFullErrCode==553648198);
    }

    public boolean RMTDISKFULL()
    {
        return NET_CURL_RMTDISKFULL();
    }



    /**
     * CURL detail 73.
     */
    public static final int E_NET_CURL_RMTFILEEXIST                                    =553648201;
    public boolean NET_CURL_RMTFILEEXIST()
    {
        return (mFullErrCode==553648201);
    }

    public boolean RMTFILEEXIST()
    {
        return NET_CURL_RMTFILEEXIST();
    }



    /**
     * CURL detail 77.
     */
    public static final int E_NET_CURL_SSLCACERTBAD                                    =553648205;
    public boolean NET_CURL_SSLCACERTBAD()
    {
        return (mFullErrCode==553648205);
    }

    public boolean SSLCACERTBAD()
    {
        return NET_CURL_SSLCACERTBAD();
    }



    /**
     * CURL detail 78.
     */
    public static final int E_NET_CURL_RMTFILENOTFOUND                                    =553648206;
    public boolean NET_CURL_RMTFILENOTFOUND()
    {
        return (mFullErrCode==553648206);
    }

    public boolean RMTFILENOTFOUND()
    {
        return NET_CURL_RMTFILENOTFOUND();
    }



    /**
     * CURL detail 79. SSL() tests only this one code, not the other SSL-named CURL codes; for
     * those, use their own checks or a detail range.
     */
    public static final int E_NET_CURL_SSL                                    =553648207;
    public boolean NET_CURL_SSL()
    {
        return (mFullErrCode==553648207);
    }

    public boolean SSL()
    {
        return NET_CURL_SSL();
    }



    public static final int E_NET_CURL_SSHSHUTDOWNFAIL                                    =553648208;
    public boolean NET_CURL_SSHSHUTDOWNFAIL()
    {
        return (mFullErrCode==553648208);
    }

    public boolean SSHSHUTDOWNFAIL()
    {
        return NET_CURL_SSHSHUTDOWNFAIL();
    }



    /**
     * CURL detail 81.
     */
    public static final int E_NET_CURL_AGAIN                                    =553648209;
    public boolean NET_CURL_AGAIN()
    {
        return (mFullErrCode==553648209);
    }

    public boolean AGAIN()
    {
        return NET_CURL_AGAIN();
    }



    /**
     * CURL detail 82.
     */
    public static final int E_NET_CURL_SSLCRLBADFILE                                    =553648210;
    public boolean NET_CURL_SSLCRLBADFILE()
    {
        return (mFullErrCode==553648210);
    }

    public boolean SSLCRLBADFILE()
    {
        return NET_CURL_SSLCRLBADFILE();
    }



    /**
     * CURL detail 83.
     */
    public static final int E_NET_CURL_SSLISSUER                                    =553648211;
    public boolean NET_CURL_SSLISSUER()
    {
        return (mFullErrCode==553648211);
    }

    public boolean SSLISSUER()
    {
        return NET_CURL_SSLISSUER();
    }



    /**
     * CURL detail 88.
     */
    public static final int E_NET_CURL_CHUNK                                    =553648216;
    public boolean NET_CURL_CHUNK()
    {
        return (mFullErrCode==553648216);
    }

    public boolean CHUNK()
    {
        return NET_CURL_CHUNK();
    }



    /**
     * CURL detail 89.
     */
    public static final int E_NET_CURL_NOCONNECTAVAIL                                    =553648217;
    public boolean NET_CURL_NOCONNECTAVAIL()
    {
        return (mFullErrCode==553648217);
    }

    public boolean NOCONNECTAVAIL()
    {
        return NET_CURL_NOCONNECTAVAIL();
    }



    /**
     * CURL detail 90.
     */
    public static final int E_NET_CURL_SSLPINKEYNOMATCH                                    =553648218;
    public boolean NET_CURL_SSLPINKEYNOMATCH()
    {
        return (mFullErrCode==553648218);
    }

    public boolean SSLPINKEYNOMATCH()
    {
        return NET_CURL_SSLPINKEYNOMATCH();
    }



    /**
     * CURL detail 91.
     */
    public static final int E_NET_CURL_SSLINVALIDCERT                                    =553648219;
    public boolean NET_CURL_SSLINVALIDCERT()
    {
        return (mFullErrCode==553648219);
    }

    public boolean SSLINVALIDCERT()
    {
        return NET_CURL_SSLINVALIDCERT();
    }



    /**
     * CURL detail 92.
     */
    public static final int E_NET_CURL_HTTP2STREAM                                    =553648220;
    public boolean NET_CURL_HTTP2STREAM()
    {
        return (mFullErrCode==553648220);
    }

    public boolean HTTP2STREAM()
    {
        return NET_CURL_HTTP2STREAM();
    }



    /**
     * CURL detail 93.
     */
    public static final int E_NET_CURL_RECURSIVEAPICALL                                    =553648221;
    public boolean NET_CURL_RECURSIVEAPICALL()
    {
        return (mFullErrCode==553648221);
    }

    public boolean RECURSIVEAPICALL()
    {
        return NET_CURL_RECURSIVEAPICALL();
    }



    /**
     * CURL detail 94.
     */
    public static final int E_NET_CURL_AUTHERROR                                    =553648222;
    public boolean NET_CURL_AUTHERROR()
    {
        return (mFullErrCode==553648222);
    }

    public boolean AUTHERROR()
    {
        return NET_CURL_AUTHERROR();
    }



    /**
     * CURL detail 95.
     */
    public static final int E_NET_CURL_HTTP3                                    =553648223;
    public boolean NET_CURL_HTTP3()
    {
        return (mFullErrCode==553648223);
    }

    public boolean HTTP3()
    {
        return NET_CURL_HTTP3();
    }



    /**
     * CURL detail 96.
     */
    public static final int E_NET_CURL_QUICCONNECT                                    =553648224;
    public boolean NET_CURL_QUICCONNECT()
    {
        return (mFullErrCode==553648224);
    }

    public boolean QUICCONNECT()
    {
        return NET_CURL_QUICCONNECT();
    }



    /**
     * CURL detail 97.
     */
    public static final int E_NET_CURL_PROXY                                    =553648225;
    public boolean NET_CURL_PROXY()
    {
        return (mFullErrCode==553648225);
    }

    public boolean PROXY()
    {
        return NET_CURL_PROXY();
    }



    /**
     * CURL detail 98.
     */
    public static final int E_NET_CURL_SSLCLIENTCERT                                    =553648226;
    public boolean NET_CURL_SSLCLIENTCERT()
    {
        return (mFullErrCode==553648226);
    }

    public boolean SSLCLIENTCERT()
    {
        return NET_CURL_SSLCLIENTCERT();
    }



    /**
     * CURL detail 99.
     */
    public static final int E_NET_CURL_UNRECOVERPOLL                                    =553648227;
    public boolean NET_CURL_UNRECOVERPOLL()
    {
        return (mFullErrCode==553648227);
    }

    public boolean UNRECOVERPOLL()
    {
        return NET_CURL_UNRECOVERPOLL();
    }



    /**
     * CURL detail 100, the highest named CURL detail.
     */
    public static final int E_NET_CURL_TOOLARGE                                    =553648228;
    public boolean NET_CURL_TOOLARGE()
    {
        return (mFullErrCode==553648228);
    }

    public boolean TOOLARGE()
    {
        return NET_CURL_TOOLARGE();
    }




    /**
     * Level 1, family 2, on the base 570425344. Most checks in this family have only prefixed
     * names, because the matching short names already test the API codes.
     */
    public boolean NET_HTTP()
    {
        return (mL1 == 1)&&(mL2 == 2);
    }

    /**
     * Exact HTTP detail; NET_HTTP(404) is true only for 570425748.
     */
    public boolean NET_HTTP( int iRef)
    {
        return (mL1 == 1)&&(mL2 == 2)&&(mL3==iRef);
    }

    /**
     * Inclusive range over HTTP details, e.g. NET_HTTP(500, 510) matches the server-side HTTP
     * codes from 570425844 to 570425854, plus any unnamed detail between them such as 508.
     */
    public boolean NET_HTTP(int iLo, int iHi)
    {
        return (mL1 == 1)&&(mL2 == 2)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    public boolean HTTP()
    {
        return NET_HTTP();
    }

    public boolean HTTP( int iRef)
    {
        return NET_HTTP(iRef);
    }

    public boolean HTTP(int iLo, int iHi)
    {
        return NET_HTTP(iLo,iHi);
    }


    /**
     * 570425744 is 570425344 plus 400: HTTP detail 400. No short alias; BADREQ() tests the API
     * code.
     */
    public static final int E_NET_HTTP_BADREQ                                    =570425744;
    public boolean NET_HTTP_BADREQ()
    {
        return (mFullErrCode==570425744);
    }

    /**
     * HTTP detail 401, reachable only by this prefixed name.
     */
    public static final int E_NET_HTTP_UNAUTHORIZED                                    =570425745;
    public boolean NET_HTTP_UNAUTHORIZED()
    {
        return (mFullErrCode==570425745);
    }

    /**
     * HTTP detail 403, the one HTTP code with a short alias.
     */
    public static final int E_NET_HTTP_FORBIDDEN                                    =570425747;
    public boolean NET_HTTP_FORBIDDEN()
    {
        return (mFullErrCode==570425747);
    }

    /**
     * Maps to HTTP 403, while the API code with detail 403 is AUTHFORBIDDEN(); FORBIDDEN() is
     * therefore false for 587202963.
     */
    public boolean FORBIDDEN()
    {
        return NET_HTTP_FORBIDDEN();
    }



    /**
     * HTTP detail 404, prefixed name only.
     */
    public static final int E_NET_HTTP_NOTFOUND                                    =570425748;
    public boolean NET_HTTP_NOTFOUND()
    {
        return (mFullErrCode==570425748);
    }

    /**
     * HTTP details 425 and 426 for this and the next check.
     */
    public static final int E_NET_HTTP_SERVERQUOTA                                    =570425769;
    public boolean NET_HTTP_SERVERQUOTA()
    {
        return (mFullErrCode==570425769);
    }

    public static final int E_NET_HTTP_SERVERNODEDUP                                    =570425770;
    public boolean NET_HTTP_SERVERNODEDUP()
    {
        return (mFullErrCode==570425770);
    }

    /**
     * HTTP detail 500. From here on every HTTP check has only its prefixed name; each short name
     * such as INTERNALERROR() or BADGATEWAY() tests the API code with the same detail, so
     * INTERNALERROR() is false for 570425844.
     */
    public static final int E_NET_HTTP_INTERNALERROR                                    =570425844;
    public boolean NET_HTTP_INTERNALERROR()
    {
        return (mFullErrCode==570425844);
    }

    /**
     * HTTP detail 501.
     */
    public static final int E_NET_HTTP_NOTIMPLEMENT                                    =570425845;
    public boolean NET_HTTP_NOTIMPLEMENT()
    {
        return (mFullErrCode==570425845);
    }

    /**
     * HTTP detail 502.
     */
    public static final int E_NET_HTTP_BADGATEWAY                                    =570425846;
    public boolean NET_HTTP_BADGATEWAY()
    {
        return (mFullErrCode==570425846);
    }

    /**
     * HTTP detail 503.
     */
    public static final int E_NET_HTTP_SERVUNAVAIL                                    =570425847;
    public boolean NET_HTTP_SERVUNAVAIL()
    {
        return (mFullErrCode==570425847);
    }

    /**
     * HTTP detail 504.
     */
    public static final int E_NET_HTTP_GWTIMEOUT                                    =570425848;
    public boolean NET_HTTP_GWTIMEOUT()
    {
        return (mFullErrCode==570425848);
    }

    /**
     * HTTP detail 505.
     */
    public static final int E_NET_HTTP_VERNOSUPPORT                                    =570425849;
    public boolean NET_HTTP_VERNOSUPPORT()
    {
        return (mFullErrCode==570425849);
    }

    /**
     * HTTP detail 506.
     */
    public static final int E_NET_HTTP_VARALSONEGOT                                    =570425850;
    public boolean NET_HTTP_VARALSONEGOT()
    {
        return (mFullErrCode==570425850);
    }

    /**
     * HTTP detail 507.
     */
    public static final int E_NET_HTTP_INSUFFSTORAGE                                    =570425851;
    public boolean NET_HTTP_INSUFFSTORAGE()
    {
        return (mFullErrCode==570425851);
    }

    /**
     * HTTP detail 509; no HTTP constant has detail 508.
     */
    public static final int E_NET_HTTP_BANDWIDTHLMT                                    =570425853;
    public boolean NET_HTTP_BANDWIDTHLMT()
    {
        return (mFullErrCode==570425853);
    }

    /**
     * HTTP detail 510, the last named HTTP code.
     */
    public static final int E_NET_HTTP_NOTEXTENDED                                    =570425854;
    public boolean NET_HTTP_NOTEXTENDED()
    {
        return (mFullErrCode==570425854);
    }



    /**
     * Top level 3, which covers codes from 1610612736 (3<<29) up to the int maximum 2147483647.
     */
    public boolean OS()
    {
        return (mL1 == 3);
    }


      /**
       * Level 3, family 1, on the base 1627389952. No named OS codes exist, so only the family and
       * detail checks apply.
       */
      public boolean OS_STD()
    {
        return (mL1 == 3)&&(mL2 == 1);
    }

    /**
     * Exact detail within OS/STD; OS_STD(2) is true only for 1627389954.
     */
    public boolean OS_STD( int iRef)
    {
        return (mL1 == 3)&&(mL2 == 1)&&(mL3==iRef);
    }

    /**
     * Inclusive range over OS/STD details; false when iLo exceeds iHi.
     */
    public boolean OS_STD(int iLo, int iHi)
    {
        return (mL1 == 3)&&(mL2 == 1)&&(mL3>=iLo)&&(mL3<=iHi);
    }


    /**
     * Short alias for OS_STD().
     */
    public boolean STD()
    {
        return OS_STD();
    }

    public boolean STD( int iRef)
    {
        return OS_STD(iRef);
    }

    public boolean STD(int iLo, int iHi)
    {
        return OS_STD(iLo,iHi);
    }


    /**
     * Splits the packed code once; every check reads only the fields set here. Any int is
     * accepted, and no value is rejected or normalised. Example: 587210560 gives mL1 1, mL2 3 and
     * mL3 8000.
     */
    public ErrCode(int iFullErrCode)
    {
        // Kept whole so each named check can compare one int instead of three fields.
        mFullErrCode=iFullErrCode;
        // Arithmetic shift, so the sign bit is kept: 1090519041>>29 is 2, but -1>>29 is -1, not 7.
        // A code with bit 31 set therefore fails APP(), NET() and OS() and ends in toString's last
        // branch.
        mL1=iFullErrCode>>29;
        // Shift down to bits 24 to 31, then mask to 5 bits. Example: 587210560>>24 is 35, and 35 &
        // 0x1F is 3 (API). The mask drops the top level, which occupies bits 29 to 31 of the
        // shifted value.
        mL2=(iFullErrCode>>24)&0x1F;
        // Low 24 bits; the mask clears the sign, so the result is never negative. Example:
        // 587210560 & 0xFFFFFF is 8000.
        mL3=(iFullErrCode&0xFFFFFF);

    }

    /**
     * True only when the fields are 0, 0 and 1, which the constructor produces only from the full
     * value 1. toString prints that code as /0/0/1, since level 0 has no named branch. A zero code
     * gives 0, 0, 0 and is not UNKNOWN.
     */
    public boolean UNKNOWN()
    {
        if((mL1 == 0) && (mL2 == 0) && (mL3 == 1))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a slash path of level, family and detail, naming each part that a check recognises
     * and printing a bare number for parts it does not. Branches are tried top-down and the first
     * match wins, which decides the output where two checks accept the same code. Each named leaf
     * prints a fixed number equal to mL3 for the code it matches, so naming adds only the label.
     */
    @Override
    public String toString()
    {
        // Every branch below assigns s, so this empty starting value is never returned.
        String s="";

// Top-level split on mL1: 2 is APP, 1 is NET, 3 is OS, and anything else (0, or -4 to -1 for
// negative codes) reaches the final branch.
if(APP())
{
    	// Within APP, the family checks are tried in declaration order; since each one pins a
    	// different mL2, at most one of them can be true.
    	if(APP_APR())
	{
		if(APP_APR_FILEOPENERR())
		{
			// Example: new ErrCode(1090519041).toString() ends here with
			// /APP(2)/APR(1)/FILEOPENERR(1).
			s="/APP(2)/APR(1)/FILEOPENERR(" + Integer.toString(1) +")";
        }
	else		if(APP_APR_FILENOEOF())
		{
			s="/APP(2)/APR(1)/FILENOEOF(" + Integer.toString(2) +")";
        }
	else		if(APP_APR_FILENAMEERR())
		{
			s="/APP(2)/APR(1)/FILENAMEERR(" + Integer.toString(123) +")";
        }
	else		if(APP_APR_FILENOTFOUND())
		{
			s="/APP(2)/APR(1)/FILENOTFOUND(" + Integer.toString(720002) +")";
        }
	else		if(APP_APR_PATHNOTFOUND())
		{
			s="/APP(2)/APR(1)/PATHNOTFOUND(" + Integer.toString(720003) +")";
        }
	else		if(APP_APR_ACCESSDENY())
		{
			s="/APP(2)/APR(1)/ACCESSDENY(" + Integer.toString(720005) +")";
        }
	else		if(APP_APR_INVALIDNAME())
		{
			s="/APP(2)/APR(1)/INVALIDNAME(" + Integer.toString(720123) +")";
        }
	else
	{
		// Fallback for an APR code without a named check, e.g. detail 720004 (1091239044) prints
		// /APP(2)/APR(1)/720004, with no name or parentheses.
		s="/APP(2)/APR(1)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_AUTOUPLOAD())
	{
		if(APP_AUTOUPLOAD_CANNOTREAD())
		{
			s="/APP(2)/AUTOUPLOAD(5)/CANNOTREAD(" + Integer.toString(1) +")";
        }
	else		if(APP_AUTOUPLOAD_ALREADYMARKED())
		{
			s="/APP(2)/AUTOUPLOAD(5)/ALREADYMARKED(" + Integer.toString(2) +")";
        }
	else
	{
		// AUTOUPLOAD details other than 1 and 2, e.g. 3 (1157627907) prints
		// /APP(2)/AUTOUPLOAD(5)/3.
		s="/APP(2)/AUTOUPLOAD(5)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_CF())
	{
		if(APP_CF_MOVEFAILED())
		{
			s="/APP(2)/CF(13)/MOVEFAILED(" + Integer.toString(3) +")";
        }
	else
	{
		// Every CF detail other than 3 lands here, including details 1 and 2.
		s="/APP(2)/CF(13)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_DB())
	{
		if(APP_DB_MALFORMED())
		{
			s="/APP(2)/DB(11)/MALFORMED(" + Integer.toString(11) +")";
        }
	else		if(APP_DB_RESULTEMPTY())
		{
			s="/APP(2)/DB(11)/RESULTEMPTY(" + Integer.toString(16) +")";
        }
	else		if(APP_DB_NOTDB())
		{
			s="/APP(2)/DB(11)/NOTDB(" + Integer.toString(26) +")";
        }
	else
	{
		// DB details other than 11, 16 and 26; e.g. 12 (1258291212) prints /APP(2)/DB(11)/12.
		s="/APP(2)/DB(11)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_ENC())
	{
		if(APP_ENC_GMC())
		{
			s="/APP(2)/ENC(2)/GMC(" + Integer.toString(1) +")";
        }
	else		if(APP_ENC_METAKEY())
		{
			s="/APP(2)/ENC(2)/METAKEY(" + Integer.toString(2) +")";
        }
	else		if(APP_ENC_SHAREKEY())
		{
			s="/APP(2)/ENC(2)/SHAREKEY(" + Integer.toString(3) +")";
        }
	else		if(APP_ENC_BADFMT())
		{
			s="/APP(2)/ENC(2)/BADFMT(" + Integer.toString(4) +")";
        }
	else		if(APP_ENC_AUTHCHECK())
		{
			s="/APP(2)/ENC(2)/AUTHCHECK(" + Integer.toString(5) +")";
        }
	else		if(APP_ENC_IVCHECK())
		{
			s="/APP(2)/ENC(2)/IVCHECK(" + Integer.toString(6) +")";
        }
	else		if(APP_ENC_BLOBS())
		{
			s="/APP(2)/ENC(2)/BLOBS(" + Integer.toString(7) +")";
        }
	else		if(APP_ENC_CANIGNORE())
		{
			s="/APP(2)/ENC(2)/CANIGNORE(" + Integer.toString(8) +")";
        }
	else		if(APP_ENC_INCORRECTDIGEST())
		{
			s="/APP(2)/ENC(2)/INCORRECTDIGEST(" + Integer.toString(9) +")";
        }
	else
	{
		// Only ENC details outside 1 to 9 reach this fallback, including 0.
		s="/APP(2)/ENC(2)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_INITIAL())
	{
		if(APP_INITIAL_MQFAIL())
		{
			s="/APP(2)/INITIAL(12)/MQFAIL(" + Integer.toString(1) +")";
        }
	else		if(APP_INITIAL_UPGRADEFAIL())
		{
			s="/APP(2)/INITIAL(12)/UPGRADEFAIL(" + Integer.toString(2) +")";
        }
	else
	{
		s="/APP(2)/INITIAL(12)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_MISC())
	{
		if(APP_MISC_NOSUCHPATH())
		{
			s="/APP(2)/MISC(3)/NOSUCHPATH(" + Integer.toString(1) +")";
        }
	else		if(APP_MISC_UNKNOWNACTION())
		{
			s="/APP(2)/MISC(3)/UNKNOWNACTION(" + Integer.toString(2) +")";
        }
	else		if(APP_MISC_BADPARAM())
		{
			s="/APP(2)/MISC(3)/BADPARAM(" + Integer.toString(3) +")";
        }
	else		if(APP_MISC_BADNAME())
		{
			s="/APP(2)/MISC(3)/BADNAME(" + Integer.toString(4) +")";
        }
	else		if(APP_MISC_NOTDIR())
		{
			s="/APP(2)/MISC(3)/NOTDIR(" + Integer.toString(5) +")";
        }
	else		if(APP_MISC_FEATURENOTSUPPORTED())
		{
			s="/APP(2)/MISC(3)/FEATURENOTSUPPORTED(" + Integer.toString(6) +")";
        }
	else		if(APP_MISC_NOTFOUND())
		{
			s="/APP(2)/MISC(3)/NOTFOUND(" + Integer.toString(7) +")";
        }
	else		if(APP_MISC_PIPELINESTALL())
		{
			s="/APP(2)/MISC(3)/PIPELINESTALL(" + Integer.toString(8) +")";
        }
	else		if(APP_MISC_INVALIDJSON())
		{
			s="/APP(2)/MISC(3)/INVALIDJSON(" + Integer.toString(9) +")";
        }
	else		if(APP_MISC_PUTCTXUNKNOWNTYPE())
		{
			s="/APP(2)/MISC(3)/PUTCTXUNKNOWNTYPE(" + Integer.toString(10) +")";
        }
	else		if(APP_MISC_PUTCTXIDMISMATCH())
		{
			s="/APP(2)/MISC(3)/PUTCTXIDMISMATCH(" + Integer.toString(11) +")";
        }
	else		if(APP_MISC_BADDBVERSION())
		{
			s="/APP(2)/MISC(3)/BADDBVERSION(" + Integer.toString(12) +")";
        }
	else		if(APP_MISC_JSONTYPEMISMATCH())
		{
			s="/APP(2)/MISC(3)/JSONTYPEMISMATCH(" + Integer.toString(13) +")";
        }
	else
	{
		// Only MISC details outside 1 to 13 reach this fallback.
		s="/APP(2)/MISC(3)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_MSGQUEUE())
	{
		if(APP_MSGQUEUE_FULL())
		{
			s="/APP(2)/MSGQUEUE(10)/FULL(" + Integer.toString(1) +")";
        }
	else		if(APP_MSGQUEUE_EMPTY())
		{
			s="/APP(2)/MSGQUEUE(10)/EMPTY(" + Integer.toString(2) +")";
        }
	else
	{
		s="/APP(2)/MSGQUEUE(10)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_PATH())
	{
		if(APP_PATH_TOOMANYFILESINDIR())
		{
			s="/APP(2)/PATH(6)/TOOMANYFILESINDIR(" + Integer.toString(1) +")";
        }
	else		if(APP_PATH_CIRCULAR())
		{
			s="/APP(2)/PATH(6)/CIRCULAR(" + Integer.toString(2) +")";
        }
	else		if(APP_PATH_UNREADABLEDIR())
		{
			s="/APP(2)/PATH(6)/UNREADABLEDIR(" + Integer.toString(3) +")";
        }
	else		if(APP_PATH_STATFAILED())
		{
			s="/APP(2)/PATH(6)/STATFAILED(" + Integer.toString(4) +")";
        }
	else		if(APP_PATH_NOTFOUND())
		{
			// PATH detail 5 is named here through its prefixed check, even though NOTFOUND()
			// belongs to MISC.
			s="/APP(2)/PATH(6)/NOTFOUND(" + Integer.toString(5) +")";
        }
	else		if(APP_PATH_CANNOTNORMALIZE())
		{
			s="/APP(2)/PATH(6)/CANNOTNORMALIZE(" + Integer.toString(6) +")";
        }
	else		if(APP_PATH_TOOLONG())
		{
			s="/APP(2)/PATH(6)/TOOLONG(" + Integer.toString(7) +")";
        }
	else		if(APP_PATH_BADNAME())
		{
			// PATH detail 8 is named here through its prefixed check, even though BADNAME()
			// belongs to MISC.
			s="/APP(2)/PATH(6)/BADNAME(" + Integer.toString(8) +")";
        }
	else		if(APP_PATH_CIRCULARCHECKFAILED())
		{
			s="/APP(2)/PATH(6)/CIRCULARCHECKFAILED(" + Integer.toString(9) +")";
        }
	else		if(APP_PATH_UNKNOWNTYPE())
		{
			s="/APP(2)/PATH(6)/UNKNOWNTYPE(" + Integer.toString(10) +")";
        }
	else		if(APP_PATH_TOONEW())
		{
			s="/APP(2)/PATH(6)/TOONEW(" + Integer.toString(11) +")";
        }
	else		if(APP_PATH_CHANGING())
		{
			s="/APP(2)/PATH(6)/CHANGING(" + Integer.toString(12) +")";
        }
	else		if(APP_PATH_BADXATTR())
		{
			s="/APP(2)/PATH(6)/BADXATTR(" + Integer.toString(13) +")";
        }
	else		if(APP_PATH_OTHER())
		{
			// OTHER prints 90, matching its detail; PATH details from 14 to 89 fall through to the
			// bare-number form below.
			s="/APP(2)/PATH(6)/OTHER(" + Integer.toString(90) +")";
        }
	else
	{
		s="/APP(2)/PATH(6)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_PROV())
	{
		if(APP_PROV_ALREADYDONE())
		{
			s="/APP(2)/PROV(4)/ALREADYDONE(" + Integer.toString(1) +")";
        }
	else		if(APP_PROV_USEREXISTS())
		{
			s="/APP(2)/PROV(4)/USEREXISTS(" + Integer.toString(2) +")";
        }
	else		if(APP_PROV_USERNOTEXISTS())
		{
			s="/APP(2)/PROV(4)/USERNOTEXISTS(" + Integer.toString(3) +")";
        }
	else
	{
		s="/APP(2)/PROV(4)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_PUSH())
	{
		if(APP_PUSH_STALE())
		{
			s="/APP(2)/PUSH(7)/STALE(" + Integer.toString(1) +")";
        }
	else		if(APP_PUSH_FULL())
		{
			// Reached through the prefixed PUSH check, since FULL() is the MSGQUEUE test.
			s="/APP(2)/PUSH(7)/FULL(" + Integer.toString(2) +")";
        }
	else		if(APP_PUSH_PRUNE())
		{
			s="/APP(2)/PUSH(7)/PRUNE(" + Integer.toString(3) +")";
        }
	else		if(APP_PUSH_MOVEINPROG())
		{
			s="/APP(2)/PUSH(7)/MOVEINPROG(" + Integer.toString(4) +")";
        }
	else		if(APP_PUSH_DELINPROG())
		{
			s="/APP(2)/PUSH(7)/DELINPROG(" + Integer.toString(5) +")";
        }
	else		if(APP_PUSH_ILLEGALMOVE())
		{
			s="/APP(2)/PUSH(7)/ILLEGALMOVE(" + Integer.toString(6) +")";
        }
	else		if(APP_PUSH_REATTACHDELAY())
		{
			s="/APP(2)/PUSH(7)/REATTACHDELAY(" + Integer.toString(7) +")";
        }
	else		if(APP_PUSH_REATTACHFAIL())
		{
			s="/APP(2)/PUSH(7)/REATTACHFAIL(" + Integer.toString(8) +")";
        }
	else		if(APP_PUSH_CREATEFAIL())
		{
			s="/APP(2)/PUSH(7)/CREATEFAIL(" + Integer.toString(9) +")";
        }
	else
	{
		s="/APP(2)/PUSH(7)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_RECON())
	{
		if(APP_RECON_NOTBACKEDUP())
		{
			s="/APP(2)/RECON(8)/NOTBACKEDUP(" + Integer.toString(1) +")";
        }
	else		if(APP_RECON_FILEINUSE())
		{
			s="/APP(2)/RECON(8)/FILEINUSE(" + Integer.toString(2) +")";
        }
	else		if(APP_RECON_COPYTOVAULTSTALE())
		{
			s="/APP(2)/RECON(8)/COPYTOVAULTSTALE(" + Integer.toString(3) +")";
        }
	else		if(APP_RECON_NOENTRY())
		{
			s="/APP(2)/RECON(8)/NOENTRY(" + Integer.toString(4) +")";
        }
	else
	{
		s="/APP(2)/RECON(8)/"+ Integer.toString(mL3);
	}
	}
	else	if(APP_UNSAFE())
	{
		if(APP_UNSAFE_CONTAINSFILEINUSE())
		{
			s="/APP(2)/UNSAFE(9)/CONTAINSFILEINUSE(" + Integer.toString(1) +")";
        }
	else		if(APP_UNSAFE_CONTAINSEXCLUDEDITEMS())
		{
			s="/APP(2)/UNSAFE(9)/CONTAINSEXCLUDEDITEMS(" + Integer.toString(2) +")";
        }
	else		if(APP_UNSAFE_CONTAINSDIRTYITEMS())
		{
			s="/APP(2)/UNSAFE(9)/CONTAINSDIRTYITEMS(" + Integer.toString(3) +")";
        }
	else		if(APP_UNSAFE_ERRORSDELETINGCHILDREN())
		{
			s="/APP(2)/UNSAFE(9)/ERRORSDELETINGCHILDREN(" + Integer.toString(4) +")";
        }
	else		if(APP_UNSAFE_MISSINGSHAREHISTID())
		{
			s="/APP(2)/UNSAFE(9)/MISSINGSHAREHISTID(" + Integer.toString(5) +")";
        }
	else		if(APP_UNSAFE_ITEMPRESERVED())
		{
			s="/APP(2)/UNSAFE(9)/ITEMPRESERVED(" + Integer.toString(6) +")";
        }
	else
	{
		s="/APP(2)/UNSAFE(9)/"+ Integer.toString(mL3);
	}
	}
	else
	{
		// APP with a family that has no check, e.g. family 14: 2<<29 plus 14<<24 plus 5 is
		// 1308622853, which prints /APP(2)/14/5 with no family name.
		s="/APP(2)/"+ Integer.toString(mL2) +"/"+ Integer.toString(mL3);
	}
	}
else if(NET())
{
    	// Within NET, API is tried before CURL and HTTP; the order does not change results,
    	// because each pins a different mL2.
    	if(NET_API())
	{
		if(NET_API_AUTHNOTPRO())
		{
			// Example: 587210560 prints /NET(1)/API(3)/AUTHNOTPRO(8000).
			s="/NET(1)/API(3)/AUTHNOTPRO(" + Integer.toString(8000) +")";
        }
	else		if(NET_API_VERIFYEMAIL())
		{
			s="/NET(1)/API(3)/VERIFYEMAIL(" + Integer.toString(8001) +")";
        }
	else		if(NET_API_AUTHREADONLY())
		{
			s="/NET(1)/API(3)/AUTHREADONLY(" + Integer.toString(8002) +")";
        }
	else		if(NET_API_AUTHDISKLIMIT())
		{
			s="/NET(1)/API(3)/AUTHDISKLIMIT(" + Integer.toString(8003) +")";
        }
	else		if(NET_API_AUTHIPRATELIMIT())
		{
			s="/NET(1)/API(3)/AUTHIPRATELIMIT(" + Integer.toString(8004) +")";
        }
	else		if(NET_API_AUTHSHAREADMIN())
		{
			s="/NET(1)/API(3)/AUTHSHAREADMIN(" + Integer.toString(8005) +")";
        }
	else		if(NET_API_AUTHEMAILRATELIMIT())
		{
			s="/NET(1)/API(3)/AUTHEMAILRATELIMIT(" + Integer.toString(8006) +")";
        }
	else		if(NET_API_AUTHMULTICHILDLIMIT())
		{
			s="/NET(1)/API(3)/AUTHMULTICHILDLIMIT(" + Integer.toString(8007) +")";
        }
	else		if(NET_API_AUTHMULTIADMINREQ())
		{
			s="/NET(1)/API(3)/AUTHMULTIADMINREQ(" + Integer.toString(8008) +")";
        }
	else		if(NET_API_AUTHLINKPASSREQ())
		{
			s="/NET(1)/API(3)/AUTHLINKPASSREQ(" + Integer.toString(8018) +")";
        }
	else		if(NET_API_AUTHLINKPASSERR())
		{
			s="/NET(1)/API(3)/AUTHLINKPASSERR(" + Integer.toString(8019) +")";
        }
	else		if(NET_API_AUTHLINKEXPIRED())
		{
			s="/NET(1)/API(3)/AUTHLINKEXPIRED(" + Integer.toString(8020) +")";
        }
	else		if(NET_API_AUTHLINKDLLIMIT())
		{
			s="/NET(1)/API(3)/AUTHLINKDLLIMIT(" + Integer.toString(8021) +")";
        }
	else		if(NET_API_AUTHENTERTWOFACODE())
		{
			s="/NET(1)/API(3)/AUTHENTERTWOFACODE(" + Integer.toString(8022) +")";
        }
	else		if(NET_API_AUTHINVALIDTWOFACODE())
		{
			s="/NET(1)/API(3)/AUTHINVALIDTWOFACODE(" + Integer.toString(8023) +")";
        }
	else		if(NET_API_BADUSERPASS())
		{
			s="/NET(1)/API(3)/BADUSERPASS(" + Integer.toString(8024) +")";
        }
	else		if(NET_API_AUTHLINKSUSPENDED())
		{
			s="/NET(1)/API(3)/AUTHLINKSUSPENDED(" + Integer.toString(8025) +")";
        }
	else		if(NET_API_AUTHLINKDELETED())
		{
			s="/NET(1)/API(3)/AUTHLINKDELETED(" + Integer.toString(8026) +")";
        }
	else		if(NET_API_AUTHSHAREOWNERLIMIT())
		{
			s="/NET(1)/API(3)/AUTHSHAREOWNERLIMIT(" + Integer.toString(8027) +")";
        }
	else		if(NET_API_HITLINKLIMIT())
		{
			s="/NET(1)/API(3)/HITLINKLIMIT(" + Integer.toString(8028) +")";
        }
	else		if(NET_API_AUTHSTATUSACCTCANCEL())
		{
			s="/NET(1)/API(3)/AUTHSTATUSACCTCANCEL(" + Integer.toString(8050) +")";
        }
	else		if(NET_API_AUTHSTATUSACCTSUSP())
		{
			s="/NET(1)/API(3)/AUTHSTATUSACCTSUSP(" + Integer.toString(8051) +")";
        }
	else		if(NET_API_AUTHSTATUSACCTHOLD())
		{
			// Tested before any USERNOTACTIVE check, so 587210612 always prints as
			// AUTHSTATUSACCTHOLD(8052); no branch prints USERNOTACTIVE.
			s="/NET(1)/API(3)/AUTHSTATUSACCTHOLD(" + Integer.toString(8052) +")";
        }
	else		if(NET_API_OOPS1())
		{
			s="/NET(1)/API(3)/OOPS1(" + Integer.toString(8130) +")";
        }
	else		if(NET_API_TRYAGAIN())
		{
			// Detail 99 is printed here; TRYAGAIN and MISSINGERRCODE are tested after the
			// 8000-range codes, while their details are lower.
			s="/NET(1)/API(3)/TRYAGAIN(" + Integer.toString(99) +")";
        }
	else		if(NET_API_MISSINGERRCODE())
		{
			s="/NET(1)/API(3)/MISSINGERRCODE(" + Integer.toString(98) +")";
        }
	else		if(NET_API_WEBSTALE())
		{
			s="/NET(1)/API(3)/WEBSTALE(" + Integer.toString(161) +")";
        }
	else		if(NET_API_SERVTIMESTALE())
		{
			s="/NET(1)/API(3)/SERVTIMESTALE(" + Integer.toString(162) +")";
        }
	else		if(NET_API_PUBLINKSTALE())
		{
			s="/NET(1)/API(3)/PUBLINKSTALE(" + Integer.toString(163) +")";
        }
	else		if(NET_API_SHARESTALE())
		{
			s="/NET(1)/API(3)/SHARESTALE(" + Integer.toString(164) +")";
        }
	else		if(NET_API_SOURCESTALE())
		{
			s="/NET(1)/API(3)/SOURCESTALE(" + Integer.toString(165) +")";
        }
	else		if(NET_API_TARGETSTALE())
		{
			s="/NET(1)/API(3)/TARGETSTALE(" + Integer.toString(166) +")";
        }
	else		if(NET_API_EMPTYLOCID())
		{
			s="/NET(1)/API(3)/EMPTYLOCID(" + Integer.toString(167) +")";
        }
	else		if(NET_API_NOSUCHBLOB())
		{
			s="/NET(1)/API(3)/NOSUCHBLOB(" + Integer.toString(171) +")";
        }
	else		if(NET_API_NOSUCHID())
		{
			s="/NET(1)/API(3)/NOSUCHID(" + Integer.toString(172) +")";
        }
	else		if(NET_API_ALREADYLOCKED())
		{
			s="/NET(1)/API(3)/ALREADYLOCKED(" + Integer.toString(176) +")";
        }
	else		if(NET_API_DUPLICATECACHEKEY())
		{
			s="/NET(1)/API(3)/DUPLICATECACHEKEY(" + Integer.toString(181) +")";
        }
	else		if(NET_API_MISSINGDATAKEY())
		{
			s="/NET(1)/API(3)/MISSINGDATAKEY(" + Integer.toString(182) +")";
        }
	else		if(NET_API_PARTIAL())
		{
			s="/NET(1)/API(3)/PARTIAL(" + Integer.toString(187) +")";
        }
	else		if(NET_API_STALELOCK())
		{
			s="/NET(1)/API(3)/STALELOCK(" + Integer.toString(188) +")";
        }
	else		if(NET_API_STALELOCKXXX())
		{
			s="/NET(1)/API(3)/STALELOCKXXX(" + Integer.toString(189) +")";
        }
	else		if(NET_API_NOSUCHDETACHID())
		{
			s="/NET(1)/API(3)/NOSUCHDETACHID(" + Integer.toString(190) +")";
        }
	else		if(NET_API_NOSUCHATTACHID())
		{
			s="/NET(1)/API(3)/NOSUCHATTACHID(" + Integer.toString(191) +")";
        }
	else		if(NET_API_BADDETACHSHAREID())
		{
			s="/NET(1)/API(3)/BADDETACHSHAREID(" + Integer.toString(192) +")";
        }
	else		if(NET_API_NOSUCHSHAREMEMBER())
		{
			s="/NET(1)/API(3)/NOSUCHSHAREMEMBER(" + Integer.toString(193) +")";
        }
	else		if(NET_API_INVALIDJOB())
		{
			s="/NET(1)/API(3)/INVALIDJOB(" + Integer.toString(195) +")";
        }
	else		if(NET_API_NOITEMSINPUT())
		{
			s="/NET(1)/API(3)/NOITEMSINPUT(" + Integer.toString(196) +")";
        }
	else		if(NET_API_PIDLOCKED())
		{
			s="/NET(1)/API(3)/PIDLOCKED(" + Integer.toString(197) +")";
        }
	else		if(NET_API_ITEMNOTFOUNDFORLOCK())
		{
			s="/NET(1)/API(3)/ITEMNOTFOUNDFORLOCK(" + Integer.toString(198) +")";
        }
	else		if(NET_API_MISCLOCKFAIL())
		{
			s="/NET(1)/API(3)/MISCLOCKFAIL(" + Integer.toString(199) +")";
        }
	else		if(NET_API_INVALIDCACHEKEY())
		{
			s="/NET(1)/API(3)/INVALIDCACHEKEY(" + Integer.toString(200) +")";
        }
	else		if(NET_API_UPLOADPERMDENIED())
		{
			s="/NET(1)/API(3)/UPLOADPERMDENIED(" + Integer.toString(300) +")";
        }
	else		if(NET_API_SHAREINSHARE())
		{
			s="/NET(1)/API(3)/SHAREINSHARE(" + Integer.toString(301) +")";
        }
	else		if(NET_API_EMPTYFILEDIGEST())
		{
			s="/NET(1)/API(3)/EMPTYFILEDIGEST(" + Integer.toString(302) +")";
        }
	else		if(NET_API_CROSSREGIONSHARE())
		{
			s="/NET(1)/API(3)/CROSSREGIONSHARE(" + Integer.toString(303) +")";
        }
	else		if(NET_API_BADREQ())
		{
			s="/NET(1)/API(3)/BADREQ(" + Integer.toString(400) +")";
        }
	else		if(NET_API_UNAUTHORIZED())
		{
			s="/NET(1)/API(3)/UNAUTHORIZED(" + Integer.toString(401) +")";
        }
	else		if(NET_API_AUTHFORBIDDEN())
		{
			s="/NET(1)/API(3)/AUTHFORBIDDEN(" + Integer.toString(403) +")";
        }
	else		if(NET_API_NOTFOUND())
		{
			// The API not-found code is named here through its prefixed check, though it has no
			// short alias.
			s="/NET(1)/API(3)/NOTFOUND(" + Integer.toString(404) +")";
        }
	else		if(NET_API_SERVERQUOTA())
		{
			s="/NET(1)/API(3)/SERVERQUOTA(" + Integer.toString(425) +")";
        }
	else		if(NET_API_SERVERNODEDUP())
		{
			s="/NET(1)/API(3)/SERVERNODEDUP(" + Integer.toString(426) +")";
        }
	else		if(NET_API_INTERNALERROR())
		{
			s="/NET(1)/API(3)/INTERNALERROR(" + Integer.toString(500) +")";
        }
	else		if(NET_API_NOTIMPLEMENT())
		{
			s="/NET(1)/API(3)/NOTIMPLEMENT(" + Integer.toString(501) +")";
        }
	else		if(NET_API_BADGATEWAY())
		{
			s="/NET(1)/API(3)/BADGATEWAY(" + Integer.toString(502) +")";
        }
	else		if(NET_API_SERVUNAVAIL())
		{
			s="/NET(1)/API(3)/SERVUNAVAIL(" + Integer.toString(503) +")";
        }
	else		if(NET_API_GWTIMEOUT())
		{
			s="/NET(1)/API(3)/GWTIMEOUT(" + Integer.toString(504) +")";
        }
	else		if(NET_API_VERNOSUPPORT())
		{
			s="/NET(1)/API(3)/VERNOSUPPORT(" + Integer.toString(505) +")";
        }
	else		if(NET_API_VARALSONEGOT())
		{
			s="/NET(1)/API(3)/VARALSONEGOT(" + Integer.toString(506) +")";
        }
	else		if(NET_API_INSUFFSTORAGE())
		{
			s="/NET(1)/API(3)/INSUFFSTORAGE(" + Integer.toString(507) +")";
        }
	else		if(NET_API_BANDWIDTHLMT())
		{
			s="/NET(1)/API(3)/BANDWIDTHLMT(" + Integer.toString(509) +")";
        }
	else		if(NET_API_NOTEXTENDED())
		{
			s="/NET(1)/API(3)/NOTEXTENDED(" + Integer.toString(510) +")";
        }
	else		if(NET_API_INTERNALSERVER())
		{
			s="/NET(1)/API(3)/INTERNALSERVER(" + Integer.toString(523) +")";
        }
	else		if(NET_API_OVERDISKQUOTA())
		{
			s="/NET(1)/API(3)/OVERDISKQUOTA(" + Integer.toString(555) +")";
        }
	else		if(NET_API_DESTNOTEXIST())
		{
			s="/NET(1)/API(3)/DESTNOTEXIST(" + Integer.toString(601) +")";
        }
	else		if(NET_API_SRCNOTEXIST())
		{
			s="/NET(1)/API(3)/SRCNOTEXIST(" + Integer.toString(602) +")";
        }
	else		if(NET_API_MISSINGBLOBCHUNK())
		{
			s="/NET(1)/API(3)/MISSINGBLOBCHUNK(" + Integer.toString(603) +")";
        }
	else		if(NET_API_MISSINGPUTPID())
		{
			s="/NET(1)/API(3)/MISSINGPUTPID(" + Integer.toString(604) +")";
        }
	else		if(NET_API_MISSINGDELPID())
		{
			s="/NET(1)/API(3)/MISSINGDELPID(" + Integer.toString(605) +")";
        }
	else		if(NET_API_MISSINGDELSYNCID())
		{
			s="/NET(1)/API(3)/MISSINGDELSYNCID(" + Integer.toString(606) +")";
        }
	else		if(NET_API_MISSINGTRANSLATIONS())
		{
			s="/NET(1)/API(3)/MISSINGTRANSLATIONS(" + Integer.toString(607) +")";
        }
	else		if(NET_API_GETLOCK())
		{
			s="/NET(1)/API(3)/GETLOCK(" + Integer.toString(1680) +")";
        }
	else		if(NET_API_DEADLOCK())
		{
			s="/NET(1)/API(3)/DEADLOCK(" + Integer.toString(1681) +")";
        }
	else
	{
		// Unnamed API detail, e.g. 8009 (587210569) prints /NET(1)/API(3)/8009.
		s="/NET(1)/API(3)/"+ Integer.toString(mL3);
	}
	}
	else	if(NET_CURL())
	{
		if(NET_CURL_UNSUPPORTPROTO())
		{
			// Example: 553648129 prints /NET(1)/CURL(1)/UNSUPPORTPROTO(1).
			s="/NET(1)/CURL(1)/UNSUPPORTPROTO(" + Integer.toString(1) +")";
        }
	else		if(NET_CURL_FAILINIT())
		{
			s="/NET(1)/CURL(1)/FAILINIT(" + Integer.toString(2) +")";
        }
	else		if(NET_CURL_URLMALFORMAT())
		{
			s="/NET(1)/CURL(1)/URLMALFORMAT(" + Integer.toString(3) +")";
        }
	else		if(NET_CURL_NOTBUILDIN())
		{
			s="/NET(1)/CURL(1)/NOTBUILDIN(" + Integer.toString(4) +")";
        }
	else		if(NET_CURL_PROXYRESOLVE())
		{
			s="/NET(1)/CURL(1)/PROXYRESOLVE(" + Integer.toString(5) +")";
        }
	else		if(NET_CURL_HOSTNAMERESOLVE())
		{
			s="/NET(1)/CURL(1)/HOSTNAMERESOLVE(" + Integer.toString(6) +")";
        }
	else		if(NET_CURL_CONNECT())
		{
			s="/NET(1)/CURL(1)/CONNECT(" + Integer.toString(7) +")";
        }
	else		if(NET_CURL_WEIRDREPLY())
		{
			s="/NET(1)/CURL(1)/WEIRDREPLY(" + Integer.toString(8) +")";
        }
	else		if(NET_CURL_RMTACCESSDENY())
		{
			s="/NET(1)/CURL(1)/RMTACCESSDENY(" + Integer.toString(9) +")";
        }
	else		if(NET_CURL_HTTP2())
		{
			s="/NET(1)/CURL(1)/HTTP2(" + Integer.toString(16) +")";
        }
	else		if(NET_CURL_PARTIALFILE())
		{
			s="/NET(1)/CURL(1)/PARTIALFILE(" + Integer.toString(18) +")";
        }
	else		if(NET_CURL_QUOTE())
		{
			s="/NET(1)/CURL(1)/QUOTE(" + Integer.toString(21) +")";
        }
	else		if(NET_CURL_RETURNED())
		{
			s="/NET(1)/CURL(1)/RETURNED(" + Integer.toString(22) +")";
        }
	else		if(NET_CURL_WRITE())
		{
			s="/NET(1)/CURL(1)/WRITE(" + Integer.toString(23) +")";
        }
	else		if(NET_CURL_UPLOADFAIL())
		{
			s="/NET(1)/CURL(1)/UPLOADFAIL(" + Integer.toString(25) +")";
        }
	else		if(NET_CURL_READ())
		{
			s="/NET(1)/CURL(1)/READ(" + Integer.toString(26) +")";
        }
	else		if(NET_CURL_OUTOFMEM())
		{
			s="/NET(1)/CURL(1)/OUTOFMEM(" + Integer.toString(27) +")";
        }
	else		if(NET_CURL_TIMEOUT())
		{
			s="/NET(1)/CURL(1)/TIMEOUT(" + Integer.toString(28) +")";
        }
	else		if(NET_CURL_RANGE())
		{
			s="/NET(1)/CURL(1)/RANGE(" + Integer.toString(33) +")";
        }
	else		if(NET_CURL_POST())
		{
			s="/NET(1)/CURL(1)/POST(" + Integer.toString(34) +")";
        }
	else		if(NET_CURL_SSLCONNECT())
		{
			s="/NET(1)/CURL(1)/SSLCONNECT(" + Integer.toString(35) +")";
        }
	else		if(NET_CURL_BADDOWNLOADRESUME())
		{
			s="/NET(1)/CURL(1)/BADDOWNLOADRESUME(" + Integer.toString(36) +")";
        }
	else		if(NET_CURL_FILECANTREAD())
		{
			s="/NET(1)/CURL(1)/FILECANTREAD(" + Integer.toString(37) +")";
        }
	else		if(NET_CURL_FUNCNOTFOUND())
		{
			s="/NET(1)/CURL(1)/FUNCNOTFOUND(" + Integer.toString(41) +")";
        }
	else		if(NET_CURL_ABORTEDCALLBACK())
		{
			s="/NET(1)/CURL(1)/ABORTEDCALLBACK(" + Integer.toString(42) +")";
        }
	else		if(NET_CURL_BADFUNCARG())
		{
			s="/NET(1)/CURL(1)/BADFUNCARG(" + Integer.toString(43) +")";
        }
	else		if(NET_CURL_INTERFACEFAIL())
		{
			s="/NET(1)/CURL(1)/INTERFACEFAIL(" + Integer.toString(45) +")";
        }
	else		if(NET_CURL_TOOMANYREDIRECT())
		{
			s="/NET(1)/CURL(1)/TOOMANYREDIRECT(" + Integer.toString(47) +")";
        }
	else		if(NET_CURL_UNKNOWNOPT())
		{
			s="/NET(1)/CURL(1)/UNKNOWNOPT(" + Integer.toString(48) +")";
        }
	else		if(NET_CURL_SETOPTSYNTAX())
		{
			s="/NET(1)/CURL(1)/SETOPTSYNTAX(" + Integer.toString(49) +")";
        }
	else		if(NET_CURL_GETNOTHING())
		{
			s="/NET(1)/CURL(1)/GETNOTHING(" + Integer.toString(52) +")";
        }
	else		if(NET_CURL_SSLENGINEMISS())
		{
			s="/NET(1)/CURL(1)/SSLENGINEMISS(" + Integer.toString(53) +")";
        }
	else		if(NET_CURL_SSLENGINESETFAIL())
		{
			s="/NET(1)/CURL(1)/SSLENGINESETFAIL(" + Integer.toString(54) +")";
        }
	else		if(NET_CURL_SEND())
		{
			s="/NET(1)/CURL(1)/SEND(" + Integer.toString(55) +")";
        }
	else		if(NET_CURL_RECV())
		{
			s="/NET(1)/CURL(1)/RECV(" + Integer.toString(56) +")";
        }
	else		if(NET_CURL_SSLCERTPROBLEM())
		{
			s="/NET(1)/CURL(1)/SSLCERTPROBLEM(" + Integer.toString(58) +")";
        }
	else		if(NET_CURL_SSHCIPHER())
		{
			s="/NET(1)/CURL(1)/SSHCIPHER(" + Integer.toString(59) +")";
        }
	else		if(NET_CURL_PEERFAILVERIFY())
		{
			s="/NET(1)/CURL(1)/PEERFAILVERIFY(" + Integer.toString(60) +")";
        }
	else		if(NET_CURL_BADCONTENTENCODE())
		{
			s="/NET(1)/CURL(1)/BADCONTENTENCODE(" + Integer.toString(61) +")";
        }
	else		if(NET_CURL_FILESIZEEXCEED())
		{
			s="/NET(1)/CURL(1)/FILESIZEEXCEED(" + Integer.toString(63) +")";
        }
	else		if(NET_CURL_SENDFAILREWIND())
		{
			s="/NET(1)/CURL(1)/SENDFAILREWIND(" + Integer.toString(65) +")";
        }
	else		if(NET_CURL_SSLENGINEINIT())
		{
			s="/NET(1)/CURL(1)/SSLENGINEINIT(" + Integer.toString(66) +")";
        }
	else		if(NET_CURL_LOGINDENIED())
		{
			s="/NET(1)/CURL(1)/LOGINDENIED(" + Integer.toString(67) +")";
        }
	else		if(NET_CURL_RMTDISKFULL())
		{
			s="/NET(1)/CURL(1)/RMTDISKFULL(" + Integer.toString(70) +")";
        }
	else		if(NET_CURL_RMTFILEEXIST())
		{
			s="/NET(1)/CURL(1)/RMTFILEEXIST(" + Integer.toString(73) +")";
        }
	else		if(NET_CURL_SSLCACERTBAD())
		{
			s="/NET(1)/CURL(1)/SSLCACERTBAD(" + Integer.toString(77) +")";
        }
	else		if(NET_CURL_RMTFILENOTFOUND())
		{
			s="/NET(1)/CURL(1)/RMTFILENOTFOUND(" + Integer.toString(78) +")";
        }
	else		if(NET_CURL_SSL())
		{
			s="/NET(1)/CURL(1)/SSL(" + Integer.toString(79) +")";
        }
	else		if(NET_CURL_SSHSHUTDOWNFAIL())
		{
			s="/NET(1)/CURL(1)/SSHSHUTDOWNFAIL(" + Integer.toString(80) +")";
        }
	else		if(NET_CURL_AGAIN())
		{
			s="/NET(1)/CURL(1)/AGAIN(" + Integer.toString(81) +")";
        }
	else		if(NET_CURL_SSLCRLBADFILE())
		{
			s="/NET(1)/CURL(1)/SSLCRLBADFILE(" + Integer.toString(82) +")";
        }
	else		if(NET_CURL_SSLISSUER())
		{
			s="/NET(1)/CURL(1)/SSLISSUER(" + Integer.toString(83) +")";
        }
	else		if(NET_CURL_CHUNK())
		{
			s="/NET(1)/CURL(1)/CHUNK(" + Integer.toString(88) +")";
        }
	else		if(NET_CURL_NOCONNECTAVAIL())
		{
			s="/NET(1)/CURL(1)/NOCONNECTAVAIL(" + Integer.toString(89) +")";
        }
	else		if(NET_CURL_SSLPINKEYNOMATCH())
		{
			s="/NET(1)/CURL(1)/SSLPINKEYNOMATCH(" + Integer.toString(90) +")";
        }
	else		if(NET_CURL_SSLINVALIDCERT())
		{
			s="/NET(1)/CURL(1)/SSLINVALIDCERT(" + Integer.toString(91) +")";
        }
	else		if(NET_CURL_HTTP2STREAM())
		{
			s="/NET(1)/CURL(1)/HTTP2STREAM(" + Integer.toString(92) +")";
        }
	else		if(NET_CURL_RECURSIVEAPICALL())
		{
			s="/NET(1)/CURL(1)/RECURSIVEAPICALL(" + Integer.toString(93) +")";
        }
	else		if(NET_CURL_AUTHERROR())
		{
			s="/NET(1)/CURL(1)/AUTHERROR(" + Integer.toString(94) +")";
        }
	else		if(NET_CURL_HTTP3())
		{
			s="/NET(1)/CURL(1)/HTTP3(" + Integer.toString(95) +")";
        }
	else		if(NET_CURL_QUICCONNECT())
		{
			s="/NET(1)/CURL(1)/QUICCONNECT(" + Integer.toString(96) +")";
        }
	else		if(NET_CURL_PROXY())
		{
			s="/NET(1)/CURL(1)/PROXY(" + Integer.toString(97) +")";
        }
	else		if(NET_CURL_SSLCLIENTCERT())
		{
			s="/NET(1)/CURL(1)/SSLCLIENTCERT(" + Integer.toString(98) +")";
        }
	else		if(NET_CURL_UNRECOVERPOLL())
		{
			s="/NET(1)/CURL(1)/UNRECOVERPOLL(" + Integer.toString(99) +")";
        }
	else		if(NET_CURL_TOOLARGE())
		{
			s="/NET(1)/CURL(1)/TOOLARGE(" + Integer.toString(100) +")";
        }
	else
	{
		// CURL detail with no named check, e.g. 10 (553648138) prints /NET(1)/CURL(1)/10.
		s="/NET(1)/CURL(1)/"+ Integer.toString(mL3);
	}
	}
	else	if(NET_HTTP())
	{
		if(NET_HTTP_BADREQ())
		{
			// HTTP codes print the same trailing numbers as the API branch (400, 401 and so on);
			// only the family part, HTTP(2) against API(3), tells them apart in the output.
			s="/NET(1)/HTTP(2)/BADREQ(" + Integer.toString(400) +")";
        }
	else		if(NET_HTTP_UNAUTHORIZED())
		{
			s="/NET(1)/HTTP(2)/UNAUTHORIZED(" + Integer.toString(401) +")";
        }
	else		if(NET_HTTP_FORBIDDEN())
		{
			s="/NET(1)/HTTP(2)/FORBIDDEN(" + Integer.toString(403) +")";
        }
	else		if(NET_HTTP_NOTFOUND())
		{
			s="/NET(1)/HTTP(2)/NOTFOUND(" + Integer.toString(404) +")";
        }
	else		if(NET_HTTP_SERVERQUOTA())
		{
			s="/NET(1)/HTTP(2)/SERVERQUOTA(" + Integer.toString(425) +")";
        }
	else		if(NET_HTTP_SERVERNODEDUP())
		{
			s="/NET(1)/HTTP(2)/SERVERNODEDUP(" + Integer.toString(426) +")";
        }
	else		if(NET_HTTP_INTERNALERROR())
		{
			s="/NET(1)/HTTP(2)/INTERNALERROR(" + Integer.toString(500) +")";
        }
	else		if(NET_HTTP_NOTIMPLEMENT())
		{
			s="/NET(1)/HTTP(2)/NOTIMPLEMENT(" + Integer.toString(501) +")";
        }
	else		if(NET_HTTP_BADGATEWAY())
		{
			s="/NET(1)/HTTP(2)/BADGATEWAY(" + Integer.toString(502) +")";
        }
	else		if(NET_HTTP_SERVUNAVAIL())
		{
			s="/NET(1)/HTTP(2)/SERVUNAVAIL(" + Integer.toString(503) +")";
        }
	else		if(NET_HTTP_GWTIMEOUT())
		{
			s="/NET(1)/HTTP(2)/GWTIMEOUT(" + Integer.toString(504) +")";
        }
	else		if(NET_HTTP_VERNOSUPPORT())
		{
			s="/NET(1)/HTTP(2)/VERNOSUPPORT(" + Integer.toString(505) +")";
        }
	else		if(NET_HTTP_VARALSONEGOT())
		{
			s="/NET(1)/HTTP(2)/VARALSONEGOT(" + Integer.toString(506) +")";
        }
	else		if(NET_HTTP_INSUFFSTORAGE())
		{
			s="/NET(1)/HTTP(2)/INSUFFSTORAGE(" + Integer.toString(507) +")";
        }
	else		if(NET_HTTP_BANDWIDTHLMT())
		{
			s="/NET(1)/HTTP(2)/BANDWIDTHLMT(" + Integer.toString(509) +")";
        }
	else		if(NET_HTTP_NOTEXTENDED())
		{
			s="/NET(1)/HTTP(2)/NOTEXTENDED(" + Integer.toString(510) +")";
        }
	else
	{
		// HTTP detail with no named check, e.g. 508 (570425852) prints /NET(1)/HTTP(2)/508.
		s="/NET(1)/HTTP(2)/"+ Integer.toString(mL3);
	}
	}
	else
	{
		// NET with family 0 or 4 to 31, printed as bare numbers, e.g. family 4, detail 1 gives
		// /NET(1)/4/1.
		s="/NET(1)/"+ Integer.toString(mL2) +"/"+ Integer.toString(mL3);
	}
	}
else if(OS())
{
    	// OS has only the STD family and no named details, so this branch never prints a detail
    	// name.
    	if(OS_STD())
	{
		// Example: 3<<29 plus 1<<24 plus 2 is 1627389954, which prints /OS(3)/STD(1)/2.
		s="/OS(3)/STD(1)/"+ Integer.toString(mL3);
	}
	else
	{
		// OS with any family other than 1, e.g. family 0 gives /OS(3)/0/<detail>.
		s="/OS(3)/"+ Integer.toString(mL2) +"/"+ Integer.toString(mL3);
	}
	}
else
{
    // Top level 0 and negative top levels. Code 1 prints /0/0/1, code 0 prints /0/0/0, and -1
    // decodes to -1, 31 and 16777215, printing /-1/31/16777215.
    s="/" + Integer.toString(mL1) +"/" + Integer.toString(mL2) + "/" +Integer.toString(mL3);

}
        return s;
    }

}
