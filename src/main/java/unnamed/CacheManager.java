/*
 * Keeps the client's table of cached update entries and everything read from it. cacheTable maps
 * keys to BookmarkEntry records that hold stored record bytes, an update address, a last-update
 * time and an interval. runAutoUpdate picks the most overdue address, applyUpdate stores what the
 * answer brings and marks it changed, and reloadAll turns changed records into start-page panes,
 * rotating link slots, search engines, client parameters and queued messages before saving the
 * table. The same field builders (newField and the build methods) make both the binary request
 * bodies, each a 16-byte header plus a serialized, compressed record tree, and the empty templates
 * that StyleSheet.query fills. A static table of two-letter parameters, persisted by saveTables,
 * supplies values for uc_param_str urls, and static counters track traffic and usage statistics
 * for upload.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CacheManager
{
    public static String[]  ignoredHostsA                   = new String[0];
    /**
     * Addresses from the sl_operators_whitelist record, replaced on every reloadAll that reaches
     * it; null when the table has no such record.
     */
    public static String[]  operatorWhitelist                   = new String[0];

    /**
     * Sent as field 3 of the update request body, but only when not empty.
     */
    public static String    referer                         = "";
    /**
     * Sent as field 10 of the update request, as field 4 of the statistics body, and stored as the
     * reserved parameter "cp" when the parameter table is first filled.
     */
    public static String    extraInfo                       = "";
    /**
     * Name/value pairs of the entries that share the address chosen by runAutoUpdate.
     * buildRequestBody sends them as field 4 and then empties the vector, so each set goes out
     * once.
     */
    private Vector          naviParamsSet                   = new Vector();
    /**
     * Scratch list of name/value pairs for one buildRequestBody call; it is packed into field 6
     * and emptied at the end of that call.
     */
    private Vector          requestParams                   = new Vector();
    /**
     * Key and time pairs read by loadCacheTimes. The first reloadCache that finds a table copies
     * them into the entries and sets this field to null, so loadCacheTimes has to run before that
     * call.
     */
    private Vector          setTimeList                     = new Vector();
    /**
     * When set, the next runAutoUpdate uses this address once, clears the field, and skips the
     * search for a due entry.
     */
    public String           lastUrl                         = null;
    public static String    defaultUrl                      = "";
    /**
     * Time of the last started update request; runAutoUpdate starts no new one within 10 minutes
     * of it.
     */
    private long            lastCheckTime                   = 0;
    /**
     * Guard for runAutoUpdate: it is false while a check is in progress, and every exit path sets
     * it back to true.
     */
    private boolean         ready                           = true;
    /**
     * Set from the "csi_prefix" parameter in sl_uc_param.
     */
    public static String    csiPrefix                       = "";
    /**
     * Set from "csi_maxad" in sl_uc_param; applyUcParams caps it at 5.
     */
    public static byte      csiMaxAd                        = 5;
    private AppMidlet       app;

    /**
     * Mirrors AppMidlet.isNemoEnabled(). buildRequestBody refreshes it and notifies AppConfig when
     * it changes, and renderRecordPage uses it to choose the listener-driven parse path.
     */
    public static boolean   nemoEnabled                     = true;
    /**
     * Maps entry keys such as "default_us", "lp_navi" or "sl_ad_<n>" to BookmarkEntry records. The
     * code reads info as {address, Long last-update time, string}, interval in seconds, name,
     * value, and data as the stored record bytes.
     */
    public Hashtable        cacheTable                      = null;

    /**
     * Set from "uc_downloadsafe_flag" in sl_uc_param.
     */
    public static int       downloadSafeFlag                = 1;

    /**
     * Replaced by the "advise_menu" value of sl_uc_param when that value is not empty.
     */
    public static String    feedbackUrl                     = "http://feedback.portal.example/feedback/index/index?instance=EN";

    /**
     * Row values taken from the record chain of the iu_url_input entry. fillRows and updateRecord
     * keep its order the same as the record positions, where position 1 is row 0.
     */
    public Vector           rows                            = new Vector();
    /**
     * Four usage counters that counterFor maps event types onto. writeCounters and readCounters
     * keep them in this index order.
     */
    public int[]            counters                        = new int[4];

    /**
     * One Object[] {Integer list id, Byte last index handed out, Vector of items, Boolean "expired
     * items already restored"} per sl_ad_<n> record. Each item is {title, url, string, Image, Long
     * expiry in ms, 0 for none}. The vector is null when no list has items.
     */
    private Vector          navItems                        = null;
    /**
     * Set by markLoadTime. A slot whose stamp is older than this is rotated on its next resolve.
     */
    private long            lastLoadTime                    = 0;
    /**
     * Sixty seconds: a slot shown longer than this rotates on its next resolve.
     */
    private int             navTimeout                      = 60 * 1000;

    /**
     * Set when the kernel version differs from lastPageTag; reloadAll then shows the lp_help page
     * once and clears it.
     */
    public static boolean   helpPending                     = false;
    /**
     * Kernel version for which the help page was last triggered.
     */
    public static String    lastPageTag                     = "";

    public static String    fileSchemes                     = "file|mdisk://";
    /** Scheme of local file urls; a file-input field whose value has it shows its label instead. */
    public static final String filePrefix                   = "file://";

    /**
     * Domains that isTrustedHost matches. The first four are built in, and "sidebar_domain"
     * appends more after them. An entry that contains ':' is matched as a url prefix instead of as
     * a host.
     */
    private static String[] sidebarDomains                  = { "portal.example", "nav.example", "home.example", "ext:lp:lp_help" };

    /**
     * Set from "uc_accept_mark" in sl_uc_param.
     */
    public static String    acceptMark;

    /**
     * Queue of broadcast messages, each Object[6] {content record, Byte kind, left label, left
     * data, right label, right data}. mergePendingOp keeps at most one message per kind, and
     * popPending takes them from the front.
     */
    private Vector          pendingOps;
    /**
     * Search engines from sl_start_search, each {tag, url, Image}; loadSearchItems rebuilds the
     * vector in place.
     */
    public Vector           searchItems                     = null;
    /**
     * Tag of the chosen search engine. findSelected matches it against element 0 of each item, so
     * a tag no longer present selects nothing.
     */
    public String           selectedItem;

    public byte             mode                            = 0;
    /**
     * Form target for shareTo, set from "ft_share".
     */
    private static String   shareUrl;

    public static String[]  urlSuffixes                     = { "com", "cn", "com.cn", "net", "org", "html", "xhtml", "wml" };
    public static String[]  urlPrefixes                     = { "wap.", "www.", "bbs." };

    /**
     * The fields from here to xorKey make up the static parameter table. initTables builds them
     * once, resetTables clears them, and trustedSuffixes being null marks the table as not built.
     */
    private static String[] trustedSuffixes                 = null;
    /**
     * Hosts matched by the deviceKey rule; initTables leaves the array empty, so that rule matches
     * no host.
     */
    private static String[] deviceHosts                     = null;
    /**
     * Rule value that matches every host.
     */
    private static String   wildcard                        = null;
    /**
     * Rule value that matches hosts ending in one of trustedSuffixes.
     */
    private static String   uidKey                          = null;
    /**
     * Rule value that matches deviceHosts. addMatchingParams also uses it as the substring that
     * picks the parameters sent in buildRequestBody.
     */
    private static String   deviceKey                       = null;
    /**
     * Rule list {wildcard} given to the reserved parameters that any host may receive.
     */
    private static String[] paramKeys                       = null;
    /**
     * The 16 reserved names, each followed by '~'. putKey refuses these names, and saveTables uses
     * the length of this string (48) to skip the reserved part of keyIndex.
     */
    private static String   paramOrder                      = null;
    /**
     * Number of reserved leading slots in paramValues (16). saveTables and loadTables store only
     * the slots after them.
     */
    private static byte     reservedSlots                   = 0;
    /**
     * Concatenation of all parameter names, each as "xx~", so the name at slot i starts at
     * character 3*i. It stays parallel to paramValues.
     */
    private static StringBuffer keyIndex                    = null;
    /**
     * Element i is String[] {value, rule...} for the i-th name in keyIndex; a single-element array
     * carries no rules.
     */
    private static Vector   paramValues                     = null;
    /**
     * Four ints that applyLicenseParam XORs, cyclically by byte index, onto the decoded license
     * bytes.
     */
    private static int[]    xorKey                          = null;

    /**
     * Set from "uclx_server_addr" in sl_uc_param.
     */
    public static String    uclxServer;
    public static int       sessionCount                    = 0;
    /**
     * Traffic figures. Slots 1 and 2 grow with received and sent bytes, slots 3, 4 and 6 are the
     * baselines that setStats records for slots 0, 1 and 2, and slot 5 is a time stamp that
     * addTraffic refreshes.
     */
    public static long[]    stats                           = { 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Formatted date of the last resetStats.
     */
    public static String    statsTimestamp;
    public static String    originSizeHeader                = "origin-size";
    /**
     * Sent as "telcount" in the statistics body when positive; resetCounts zeroes it.
     */
    public static int       telCount                        = 0;
    /**
     * Sent as "smscount" in the statistics body when positive; resetCounts zeroes it.
     */
    public static int       smsCount                        = 0;

    /**
     * Page stack of the license form opened by showLicense; acceptLicense clears it, and
     * isLicenseShowing compares it with the current tab.
     */
    public PageStack        currentPage                     = null;

    public CacheManager( AppMidlet midlet )
    {
        app = midlet;
        // Loads the stored table at once, so cacheTable is never null after construction.
        initCache( true );
    }

    /**
     * Prepares the table for use: it loads it when asked, applies the update times queued by
     * loadCacheTimes, makes sure the "default_us" entry exists, and reconciles defaultUrl with it.
     * Every failure is swallowed, so a caller cannot tell a partial load from a full one.
     */
    public final void reloadCache( boolean reload )
    {
        try
        {
            initCache( reload );
            // Copies each queued stored time into the entry with that key; keys missing from the
            // freshly loaded table are dropped.
            if( cacheTable != null && setTimeList != null )
            {
                int size = setTimeList.size();
                Object[] arr;
                String key;
                Long time;
                for( int i = 0; i < size; ++i )
                {
                    arr = (Object[])setTimeList.elementAt( i );
                    key = (String)arr[0];
                    time = (Long)arr[1];
                    if( cacheTable.containsKey( key ) )
                    {
                        ( (BookmarkEntry)cacheTable.get( key ) ).info[1] = time;
                    }
                }
                setTimeList.removeAllElements();
                // Setting the list to null ensures the stored times are applied only once.
                setTimeList = null;
            }
            if( cacheTable != null )
            {
                // Without a default entry a fresh install would have no update source. Its name
                // "null" makes runAutoUpdate treat it as an update source, and the time 0 makes it
                // overdue at the first check.
                if( !cacheTable.containsKey( "default_us" ) )
                {
                    BookmarkEntry first = new BookmarkEntry();
                    first.name = "null";
                    first.value = "null";
                    // 86400 seconds: one update a day by default.
                    first.interval = 24 * 3600;
                    first.type = 0;
                    first.info = new Object[] { "update.home.example/usquery.php", new Long( 0 ), "" };
                    cacheTable.put( "default_us", first );
                }
                // After the block above, the entry always exists here.
                if( cacheTable.containsKey( "default_us" ) )
                {
                    // A default address set before the table was loaded wins: it retargets the
                    // table. Otherwise the field takes the address stored in the table.
                    if( StringUtil.isNotEmpty( defaultUrl ) )
                    {
                        setDefaultUrl( defaultUrl );
                    }
                    else
                    {
                        defaultUrl = (String)( (BookmarkEntry)cacheTable.get( "default_us" ) ).info[0];
                    }
                }
            }
        }
        catch( Throwable e )
        {}
    }

    public final void initCache( boolean reload )
    {
        if( app.entries == null )
        {
            app.entries = new Vector();
        }
        if( cacheTable == null )
        {
            cacheTable = new Hashtable( 64 );
        }
        if( reload )
        {
            Resources.load( cacheTable );
        }
    }

    /**
     * Moves every entry that uses the current default address to the new one, so entries grouped
     * under the default follow it.
     */
    public final void setDefaultUrl( String url )
    {
        if( StringUtil.isEmpty( url ) )
        {
            // An empty address would leave the entries without a source, so it is ignored.
            return;
        }
        if( null != cacheTable && cacheTable.containsKey( "default_us" ) )
        {
            BookmarkEntry entry = (BookmarkEntry)cacheTable.get( "default_us" );
            if( url.startsWith( "http://" ) )
            {
                url = url.substring( 7 );
            }
            // Nothing changes when the address is the same. Otherwise every entry whose address
            // equals the old one, the default entry included, gets the new one.
            if( !url.equals( entry.info[0] ) )
            {
                String oldURL = (String)entry.info[0];
                Enumeration list = cacheTable.elements();
                while( list.hasMoreElements() )
                {
                    entry = (BookmarkEntry)list.nextElement();
                    if( oldURL.equals( entry.info[0] ) )
                    {
                        entry.info[0] = url;
                    }
                }
            }
        }
    }

    /**
     * Accepts intervals from 3600 seconds (one hour) to 604800 seconds (seven days), both ends
     * included; other values are ignored silently.
     */
    public final void setDefaultInterval( int interval )
    {
        if( interval < 3600 || interval > 7 * 24 * 3600 )
        {
            return;
        }
        if( cacheTable != null && cacheTable.containsKey( "default_us" ) )
        {
            ( (BookmarkEntry)cacheTable.get( "default_us" ) ).interval = interval;
        }
    }

    /**
     * Makes the default entry overdue: a time of -1 makes now minus time larger than any interval,
     * so the next runAutoUpdate past its 10-minute gate chooses it.
     */
    public final void expireDefault()
    {
        if( cacheTable != null && cacheTable.containsKey( "default_us" ) )
        {
            ( (BookmarkEntry)cacheTable.get( "default_us" ) ).info[1] = new Long( -1 );
        }
    }

    /**
     * Writes the entry count followed by each key (UTF) and its last-update time (long);
     * loadCacheTimes reads this layout. Every entry's info[1] must be a Long.
     */
    public final void saveCacheTimes( DataOutputStream os )
    {
        if( cacheTable == null || os == null )
        {
            return;
        }
        try
        {
            int size = cacheTable.size();
            // The count comes first so that the reader knows how many pairs follow; with an empty
            // table only the zero is written.
            os.writeInt( size );

            if( size > 0 )
            {
                BookmarkEntry record = null;
                String key = null;

                Enumeration list = cacheTable.keys();
                while( list.hasMoreElements() )
                {
                    key = (String)list.nextElement();
                    record = (BookmarkEntry)cacheTable.get( key );
                    os.writeUTF( key );
                    os.writeLong( ( (Long)record.info[1] ).longValue() );
                }
            }
        }
        catch( IOException e )
        {}
    }

    /**
     * Reads the layout written by saveCacheTimes into setTimeList. The times take effect only when
     * reloadCache runs afterwards. A truncated stream keeps the pairs read so far.
     */
    public final void loadCacheTimes( DataInputStream is )
    {
        try
        {
            int size = is.readInt();
            if( size > 0 )
            {
                String key = null;
                long time = 0;
                for( int i = 0; i < size; ++i )
                {
                    key = is.readUTF();
                    time = is.readLong();
                    setTimeList.addElement( new Object[] { key, new Long( time ) } );
                }
            }
        }
        catch( IOException e )
        {}
    }

    /**
     * Drops every entry whose address is not in urls, except "default_us", which is always kept.
     * An entry with a null address counts as not listed.
     */
    public final void pruneCache( Vector urls )
    {
        if( null == urls )
        {
            return;
        }
        BookmarkEntry value = null;
        Enumeration list = cacheTable.keys();
        String key = null;
        while( list.hasMoreElements() )
        {
            key = (String)list.nextElement();
            value = (BookmarkEntry)cacheTable.get( key );
            String url = (String)value.info[0];
            boolean valid = false;
            if( urls != null && url != null )
            {
                for( int i = 0; i < urls.size(); ++i )
                {
                    if( url.equals( urls.elementAt( i ) ) )
                    {
                        valid = true;
                        break;
                    }
                }
            }
            if( !valid && !"default_us".equals( key ) )
            {
                // The lp_navi and sl_side_bar entries are removed without clearing their data, so
                // their record bytes stay reachable from anything else that holds them. Every
                // other dropped entry has its data released first.
                if( !"lp_navi".equals( key ) &&
                    !"sl_side_bar".equals( key ) )
                {
                    value.data = null;
                }
                cacheTable.remove( key );
            }
        }
    }

    /**
     * Tells whether an update source (an entry named "null") already uses this address. Such
     * entries must carry a String in info[0].
     */
    public final boolean hasNullEntry( String url )
    {
        if( null != url && cacheTable != null )
        {
            Enumeration list = cacheTable.elements();
            BookmarkEntry value = null;
            while( list.hasMoreElements() )
            {
                value = (BookmarkEntry)list.nextElement();
                if( value.name.equals( "null" ) )
                {
                    if( ( (String)value.info[0] ).equals( url ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the update request: a 16-byte header, then the compressed serialization of one record
     * tree. The tree holds client and device fields, the referer, the pairs gathered by
     * runAutoUpdate, the broadcast mode, a parameter list and extra info. Any failure gives null.
     */
    public final byte[] buildRequestBody()
    {
        ByteArrayOutputStream bs = null;
        DataOutputStream os = null;
        try
        {
            // Request header.
            bs = new ByteArrayOutputStream();
            os = new DataOutputStream( bs );
            // Header bytes: '[', 0, 11, 0xC6, then twelve zero bytes. The header itself stays
            // uncompressed and is joined to the compressed body at the end.
            os.writeByte( '[' );
            os.writeByte( 0 );
            os.writeByte( 11 );
            os.writeByte( (byte)0xC6 );
            os.write( new byte[12] );
            // The header is taken out before the streams are closed; a second pair of streams is
            // then opened for the body.
            byte[] retHd = bs.toByteArray();
            StringUtil.close( bs ); bs = null;
            StringUtil.close( os ); os = null;

            bs = new ByteArrayOutputStream();
            os = new DataOutputStream( bs );
            BookmarkEntry rec = null;
            try
            {
                BookmarkEntry root = new BookmarkEntry();

                // Basic information about the client and the device.
                BookmarkEntry w = buildFixedFields( (byte)1 );
                BookmarkEntry x = buildDeviceFields( (byte)1 );
                BookmarkEntry s = null, c = null;
                // Type 1 fields carry an Integer, type 12 a String, type 13 bytes and type 14 a
                // nested array of fields; the other builders in this class follow the same
                // pattern.
                BookmarkEntry d = newField( 5, (byte)1, (byte)1, new Integer( AppConfig.broadcastMode ) );
                BookmarkEntry h = newField( 9, (byte)1, (byte)1, new Integer( 1 ) );
                BookmarkEntry th = null;

                if( StringUtil.isNotEmpty( referer ) )
                {
                    s = newField( 3, (byte)1, (byte)12, referer );
                }

                // The parameters collected in the last auto-update check.
                if( naviParamsSet != null && naviParamsSet.size() > 0 )
                {
                    c = buildListField( 4, naviParamsSet );
                    // The pairs are consumed by this request; the next runAutoUpdate fills them
                    // again.
                    naviParamsSet.removeAllElements();
                }

                if( StringUtil.isNotEmpty( extraInfo ) )
                {
                    th = newField( 10, (byte)1, (byte)12, extraInfo );
                }

                // From here on the parameter list field 6 is assembled; it always starts with the
                // network type.
                requestParams.addElement( new Object[] { "net_type", AppConfig.getNetType() } );

                // Adds each stored parameter that has a rule containing deviceKey.
                addMatchingParams( requestParams, deviceKey );

                // When the platform flag has changed since the last request, the static copy is
                // updated first and AppConfig is told, so the parse path in renderRecordPage
                // follows the same setting.
                if( nemoEnabled != AppMidlet.isNemoEnabled() )
                {
                    nemoEnabled = AppMidlet.isNemoEnabled();
                    AppConfig.onNemoChanged();
                }
                if( nemoEnabled )
                {
                    ParseListener nemo = new ParseListener( null );
                    String nemoData = new String(
                                     StringUtil.encode( nemo.collect( true ) ) );
                    requestParams.addElement( new Object[] { "nemo_data", nemoData } );
                    // Hex string over the url-encoded client id, screen width, screen height and
                    // device tag, joined without separators.
                    String nemoHash = StringUtil.toHexString(
                        StringUtil.toBytes( StringUtil.urlEncode( AppConfig.clientId ) + "" +
                               AppMidlet.getInstance().getWidth() +
                               AppMidlet.getInstance().getHeight() +
                               AppMidlet.deviceTag ) ).toString();
                    requestParams.addElement( new Object[] { "nemo_hash", nemoHash } );
                }
                requestParams.addElement( new Object[] { "osla", StringUtil.getProperty( "microedition.locale" ) } );
                requestParams.addElement( new Object[] { "upla", AppConfig.uploadAllowed ? "1" : "0" } );
                Platform plat = Platform.getInstance();
                // "obua" (model_WxH, then the OS info) is sent while the platform's uaReady flag
                // is false. plat.ua is filled here, but the flag itself is not changed.
                if( !plat.uaReady )
                {
                    AppMidlet midlet = AppMidlet.getInstance();
                    plat.ua = StringUtil.join( AppMidlet.deviceModel,
                            "_" + midlet.getWidth(), "x", "" + midlet.getHeight() );
                    requestParams.addElement( new Object[] { "obua",
                            StringUtil.join( StringUtil.urlEncode( plat.ua ), "|", StringUtil.urlEncode( plat.osInfo ) ) } );
                }
                BookmarkEntry p = buildListField( 6, requestParams );
                // The pairs have been copied into field records, so the list is cleared for the
                // next call.
                requestParams.removeAllElements();
                root.type = 14;
                // Slot order gives field order: fields 1 to 6, an empty slot for field 7, then 9
                // and 10; optional fields left null are absent.
                root.data = new Object[] { w, x, s, c, d, p, null, h, th };
                rec = root;

                StyleSheet.write( os, rec );
            }
            catch( IOException e )
            {
                ;
            }
            finally
            {
                // The tree is freed whether the write succeeds or not; an IOException leaves the
                // body with whatever was written.
                StringUtil.freeRecord( rec );
            }
            return StringUtil.join( retHd, StringUtil.compress( bs.toByteArray() ) );
        }
        catch( Throwable e )
        {
            return null;
        }
        finally
        {
            StringUtil.close( bs );
            StringUtil.close( os );
        }
    }

    /**
     * Adds (name, value) to out for each stored parameter, in keyIndex order, for each of its
     * rules (index 1 on) that contains match as a substring. A parameter with two matching rules
     * is therefore added twice.
     */
    private static void addMatchingParams( Vector out, String match )
    {
        if( paramValues == null || paramValues.size() == 0 )
        {
            return;
        }
        String[] names = StringUtil.split( keyIndex.toString(), "~" );
        int index = -1;
        String[] values = null;
        for( int i = 0; i < names.length; ++i )
        {
            index = indexOfKey( names[i] );
            // A name without a value slot (for example after a partial loadTables) is skipped.
            if( index == -1 || index >= paramValues.size() )
            {
                continue;
            }
            values = (String[])paramValues.elementAt( index );
            if( values == null || values.length == 0 )
            {
                continue;
            }
            for( int j = 1; j < values.length; ++j )
            {
                if( StringUtil.isNotEmpty( values[j] ) &&
                    values[j].indexOf( match ) != -1 )
                {
                    out.addElement( new Object[] { names[i], values[0] } );
                }
            }
        }
    }

    /**
     * Groups the twelve fixed client fields into record 1. The form byte passed in is 1 for the
     * update request and 2 for the statistics and message bodies; field 6 is a fixed build string.
     */
    private static BookmarkEntry buildFixedFields( byte form )
    {
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, AppMidlet.productId );
        BookmarkEntry b = newField( 2, (byte)2, (byte)12, AppMidlet.fromCode );
        BookmarkEntry c = newField( 3, (byte)2, (byte)12, AppMidlet.kernelVersion );
        BookmarkEntry d = newField( 4, (byte)2, (byte)12, AppMidlet.businessId );
        BookmarkEntry e = newField( 5, (byte)2, (byte)12, AppMidlet.platform );
        BookmarkEntry f = newField( 6, (byte)2, (byte)12, "12122410" );
        BookmarkEntry g = newField( 7, (byte)2, (byte)12, AppMidlet.channel );
        BookmarkEntry h = newField( 8, (byte)1, (byte)12, AppMidlet.productName );
        BookmarkEntry i = newField( 9, (byte)1, (byte)12, AppMidlet.languageText );
        BookmarkEntry j = newField( 10, (byte)1, (byte)12, AppMidlet.brandCode );
        BookmarkEntry k = newField( 11, (byte)1, (byte)12, AppMidlet.browserMode );
        BookmarkEntry l = newField( 12, (byte)1, (byte)12, AppMidlet.productVersion );
        return newField( 1, form, (byte)14,
                                new Object[] { a, b, c, d, e, f, g, h, i, j, k, l } );
    }

    /**
     * Groups seven device fields into record 2: subscriber id, model, screen width and height as
     * Integers, device id, cell id and the network id converted to a String.
     */
    private static BookmarkEntry buildDeviceFields( byte form )
    {
        int n = AppConfig.getNetworkId();
        BookmarkEntry a = newField( 1, (byte)1, (byte)12, Platform.getInstance().subscriberId );
        BookmarkEntry b = newField( 2, (byte)1, (byte)12, AppMidlet.deviceModel );
        BookmarkEntry c = newField( 3, (byte)1, (byte)1,
                                                new Integer( AppMidlet.getInstance().getWidth() ) );
        BookmarkEntry d = newField( 4, (byte)1, (byte)1,
                                                new Integer( AppMidlet.getInstance().getHeight() ) );
        BookmarkEntry e = newField( 5, (byte)1, (byte)12, Platform.getInstance().deviceId );
        BookmarkEntry f = newField( 6, (byte)1, (byte)12, Platform.getInstance().cellId );
        BookmarkEntry g = newField( 7, (byte)1, (byte)12, String.valueOf( n ) );
        return newField( 2, form, (byte)14, new Object[] { a, b, c, d, e, f, g } );
    }

    /**
     * Chains each enumerated value after tail as a repeated string field with id 6. tail is
     * normally a blank entry that becomes the head of the list.
     */
    private static void appendEnumerated( Enumeration values, BookmarkEntry tail )
    {
        while( values.hasMoreElements() )
        {
            BookmarkEntry next = newField( 6, (byte)3, (byte)12, values.nextElement() );
            tail.next = next;
            tail = next;
        }
    }

    /**
     * Creates one field: id is the position in its parent record (cut to a byte), form and type
     * describe it, and data is its value, or null in a query template.
     */
    public static BookmarkEntry newField( int index, byte form, byte type, Object data )
    {
        BookmarkEntry field = new BookmarkEntry();
        field.id = (byte)index;
        field.form = form;
        field.type = type;
        field.data = data;
        return field;
    }

    /**
     * Returns the field's String, or backup when the field or its value is absent. A value of
     * another type throws ClassCastException.
     */
    public static String fieldStringOr( BookmarkEntry field, String backup )
    {
        if( field == null || field.data == null )
        {
            return backup;
        }
        else
        {
            return (String)field.data;
        }
    }

    /**
     * Returns the field's Integer as an int, or backup when the field or its value is absent.
     */
    public static int fieldIntOr( BookmarkEntry field, int backup )
    {
        if( field == null || field.data == null )
        {
            return backup;
        }
        else
        {
            return ( (Integer)field.data ).intValue();
        }
    }

    /**
     * Returns the field's bytes, or null when the field or its value is absent.
     */
    public static byte[] fieldBytesOr( BookmarkEntry field )
    {
        if( field == null || field.data == null )
        {
            return null;
        }
        else
        {
            return (byte[])field.data;
        }
    }

    /**
     * Turns a vector of Object[] {name, value} pairs into a chain of repeated records (form 3)
     * linked through next, each with id index and the fields 1 name and 2 value; an empty vector
     * gives null. String[] pairs work as well, because a String[] is an Object[].
     */
    private static BookmarkEntry buildListField( int index, Vector items )
    {
        BookmarkEntry head = null;
        BookmarkEntry tail = null;
        BookmarkEntry item = null;
        Object[] pair = null;
        int size = items.size();
        for( int i = 0; i < size; ++i )
        {
            item = new BookmarkEntry();
            // The first item becomes both head and tail; later items are linked after tail by the
            // check below.
            if( tail == null )
            {
                tail = item;
                head = item;
            }
            item.id = (byte)index;
            item.form = 3;
            item.type = 14;
            pair = (Object[])items.elementAt( i );
            BookmarkEntry name = newField( 1, (byte)2, (byte)12, pair[0] );
            BookmarkEntry entry = newField( 2, (byte)2, (byte)12, pair[1] );
            item.data = new Object[] { name, entry };
            if( i > 0 )
            {
                tail.next = item;
                tail = item;
            }
        }
        return head;
    }

    /**
     * Query template for a page record: field 1 is the formatted page bytes, which
     * renderRecordPage reads, and field 2 is a repeated record of {string, bytes, int, int}, which
     * renderRecordPage hands to StyleSheet.parse.
     */
    public static BookmarkEntry buildScreenFields()
    {
        BookmarkEntry rec = new BookmarkEntry();
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, null );
        BookmarkEntry b = newField( 2, (byte)2, (byte)13, null );
        BookmarkEntry c = newField( 3, (byte)1, (byte)1, null );
        BookmarkEntry d = newField( 4, (byte)1, (byte)1, null );
        BookmarkEntry f1 = newField( 1, (byte)2, (byte)13, null );
        BookmarkEntry e = newField( 2, (byte)3, (byte)14,
                                                new Object[] { a, b, c, d } );
        rec.type = 14;
        rec.data = new Object[] { f1, e };
        return rec;
    }

    /**
     * Empty query template: a repeated record 1 of eight fields, five single fields, a record 8 of
     * three strings, and a repeated record 9 of two strings.
     */
    public static BookmarkEntry buildCountersRecord()
    {
        BookmarkEntry root = new BookmarkEntry();
        BookmarkEntry pg = new BookmarkEntry();
        pg.id = 1;
        pg.form = 3;
        pg.type = 14;
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, null );
        BookmarkEntry b = newField( 2, (byte)2, (byte)12, null );
        BookmarkEntry c = newField( 3, (byte)2, (byte)1, null );
        BookmarkEntry d = newField( 4, (byte)2, (byte)1, null );
        BookmarkEntry e = newField( 5, (byte)2, (byte)1, null );
        BookmarkEntry f = newField( 6, (byte)2, (byte)1, null );
        BookmarkEntry g = newField( 7, (byte)1, (byte)12, null );
        BookmarkEntry h = newField( 8, (byte)1, (byte)13, null );
        pg.data = new Object[] { a, b, c, d, e, f, g, h };
        a = pg;

        b = newField( 2, (byte)1, (byte)12, null );
        c = newField( 3, (byte)1, (byte)12, null );
        d = newField( 4, (byte)1, (byte)12, null );
        e = newField( 5, (byte)1, (byte)12, null );
        f = newField( 6, (byte)1, (byte)12, null );
        g = newField( 7, (byte)1, (byte)1, null );

        BookmarkEntry fl = new BookmarkEntry();
        fl.id = 8;
        fl.form = 1;
        fl.type = 14;
        BookmarkEntry f1 = newField( 1, (byte)2, (byte)12, null );
        BookmarkEntry f2 = newField( 2, (byte)1, (byte)12, null );
        BookmarkEntry f3 = newField( 3, (byte)1, (byte)12, null );
        fl.data = new Object[] { f1, f2, f3 };
        BookmarkEntry sl = new BookmarkEntry();
        sl.id = 9;
        sl.form = 3;
        sl.type = 14;
        f1 = newField( 1, (byte)2, (byte)12, null );
        f2 = newField( 2, (byte)2, (byte)12, null );
        sl.data = new Object[] { f1, f2 };
        root.type = 14;
        root.data = new Object[] { a, b, c, d, e, f, g, fl, sl };
        return root;
    }

    /**
     * Empty query template with one repeated record 1 of {string, string, int, int, string}.
     */
    public static BookmarkEntry buildUsageRecord()
    {
        BookmarkEntry root = new BookmarkEntry();
        BookmarkEntry pt = new BookmarkEntry();
        pt.id = 1;
        pt.form = 3;
        pt.type = 14;
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, null );
        BookmarkEntry b = newField( 2, (byte)2, (byte)12, null );
        BookmarkEntry c = newField( 3, (byte)1, (byte)1, null );
        BookmarkEntry d = newField( 4, (byte)1, (byte)1, null );
        BookmarkEntry e = newField( 5, (byte)1, (byte)12, null );
        pt.data = new Object[] { a, b, c, d, e };
        root.type = 14;
        root.data = new Object[] { pt };
        return root;
    }

    /**
     * Template for icon lists: a repeated record of {string, string, bytes, int}. loadSideBar,
     * loadSidebarIcons and loadSearchItems each read fields 0 to 2, and search items also read
     * field 3.
     */
    private static BookmarkEntry buildSidebarQuery()
    {
        BookmarkEntry root = new BookmarkEntry();
        BookmarkEntry name = newField( 1, (byte)2, (byte)12, null );
        BookmarkEntry entry = newField( 2, (byte)2, (byte)12, null );
        BookmarkEntry image = newField( 3, (byte)2, (byte)13, null );
        BookmarkEntry flag = newField( 4, (byte)1, (byte)1, null );
        BookmarkEntry fl = newField( 1, (byte)3, (byte)14,
                        new Object[]{ name, entry, image, flag } );
        root.type = 14;
        root.data = new Object[] { fl };
        return root;
    }

    /**
     * Public entry to renderRecordPage for callers outside this class.
     */
    public final void renderRecordPageFromBoard( Board board, BookmarkEntry record )
    {
        renderRecordPage( board, record );
    }

    /**
     * Draws a cached page record on the board. Field 0 holds the formatted page bytes. With
     * nemoEnabled a ParseListener reads the stream and the sheet is laid out and flushed;
     * otherwise the sheet parses with field 1 and renders. Exceptions and OutOfMemoryError leave
     * the board partly drawn and return quietly; other throwables are rethrown after the sheet is
     * disposed.
     */
    private void renderRecordPage( Board board, BookmarkEntry record )
    {
        if( board == null || record == null )
        {
            return;
        }

        BookmarkEntry a = StyleSheet.getField( record, 0 );
        BookmarkEntry b = StyleSheet.getField( record, 1 );
        StyleSheet styleSheet = null;
        try
        {
            byte[] formatted = (byte[])a.data;
            ByteArrayInputStream stream = new ByteArrayInputStream( formatted );
            StreamReader reader = new StreamReader( stream );
            DataInputStream dis = new DataInputStream( stream );
            // Both the byte reader and the data stream wrap the same buffer, so the sheet and its
            // listener read one shared position.
            int mode = StringUtil.setFlag( 4, 2 );
            styleSheet = new StyleSheet( app, app.currentTab(), board, dis, reader, mode );
            if( nemoEnabled )
            {
                ParseListener listener = new ParseListener( board );
                styleSheet.listener = listener;
                listener.input = dis;
                listener.parseMode = 1;
                // Fourteen slots of per-page data and two fresh lookup tables have to be in place
                // before the listener reads.
                board.extData = new Object[14];
                styleSheet.setTables( new Object[]{ new Hashtable(), new Hashtable() } );
                listener.read( dis );
                listener.finish();
                styleSheet.layout();
                board.setLayoutMode( 2 );
                styleSheet.flush();
            }
            else
            {
                styleSheet.parse( b, null );
                styleSheet.render();
            }
        }
        catch( OutOfMemoryError e )
        {
            if( styleSheet != null )
            {
                styleSheet.dispose();
            }
            return;
        }
        catch( Exception e )
        {
            if( styleSheet != null )
            {
                styleSheet.dispose();
            }
            return;
        }
        catch( Throwable e )
        {
            if( styleSheet != null )
            {
                styleSheet.dispose();
            }
            throw e;
        }
        // Disposed on the normal path as well; every catch branch above disposes before leaving.
        styleSheet.dispose();
    }

    /**
     * Builds a statistics record with id index and four fields {string, int, string, string} taken
     * from values[0..3], which must have at least four elements.
     */
    private static BookmarkEntry newRecord( int index, byte form, Object[] values )
    {
        BookmarkEntry record = new BookmarkEntry();
        BookmarkEntry f1 = newField( 1, (byte)2, (byte)12, values[0] );
        BookmarkEntry f2 = newField( 2, (byte)2, (byte)1, values[1] );
        BookmarkEntry f3 = newField( 3, (byte)2, (byte)12, values[2] );
        BookmarkEntry f4 = newField( 4, (byte)2, (byte)12, values[3] );
        record.id = (byte)index;
        record.form = form;
        record.type = 14;
        record.data = new Object[] { f1, f2, f3, f4 };
        return record;
    }

    /**
     * Gives the head of a chain of kind-0 records for the table's keys. For an empty or null table
     * it gives one blank record with packed set to false, which appendTable later fills in place
     * with its first item instead of linking after it.
     */
    private static BookmarkEntry newCacheField( int index, Hashtable items )
    {
        if( items != null && !items.isEmpty() )
        {
            return appendEntries( null, null, index, (byte)3, items, (byte)0 );
        }
        BookmarkEntry r = newRecord( index, (byte)3, new Object[4] );
        r.packed = false;
        return r;
    }

    /**
     * Builds one statistics record from a key and its counters, or null for an unknown kind.
     * data[0] is the current count.
     */
    private static BookmarkEntry buildEntryField( int index, byte form, String host, byte kind, String item,
                    int[] data )
    {
        BookmarkEntry bm = null;
        String[] arr = null;
        switch( kind )
        {
            // Kind 0: {key, count, host, null}.
            case 0:
                bm = newRecord( index, form, new Object[] { item, new Integer( data[0] ), host, null } );
                break;
            // Kind 1: a key "a@b" gives {a, count, host, b}; a key without exactly one '@' gives
            // {key, count, host, ""}.
            case 1:
                arr = StringUtil.split( item, "@" );
                if( arr == null || arr.length != 2 )
                {
                    bm = newRecord( index, form, new Object[] { item, new Integer( data[0] ), host, "" } );
                }
                else
                {
                    bm = newRecord( index, form, new Object[] { arr[0], new Integer( data[0] ),
                                    host, arr[1] } );
                }
                break;
            // Kind 2: data[0] is written into four bytes by StringUtil.writeInt. Byte 1 becomes
            // the count, and bytes 3 and 2 give the string "b3:b2". For the bytes {0, 5, 7, 9} the
            // record is {key, 5, host, "9:7"}.
            case 2:
                byte[] bt = new byte[4];
                StringUtil.writeInt( bt, 0, data[0] );
                byte high = bt[1];
                byte low = bt[2];
                String interval = StringUtil.join( String.valueOf( bt[3] ), ":", String.valueOf( low ) );
                bm = newRecord( index, form, new Object[] { item, new Integer( high ),
                                host, interval } );
                break;
            default:
                break;
        }
        return bm;
    }

    /**
     * Builds one record per key of table and links them after tail. It returns the first new
     * record only when tail was null; with a given tail it returns null even though records were
     * appended.
     */
    private static BookmarkEntry appendEntries( BookmarkEntry tail, String host, int index, byte form,
                                                Hashtable table, byte kind )
    {
        if( table == null || table.isEmpty() )
        {
            return null;
        }
        Enumeration e = table.keys();
        BookmarkEntry p = null;
        String key = null;
        int[] arr = null;
        BookmarkEntry f = null;
        while( e.hasMoreElements() )
        {
            key = (String)e.nextElement();
            arr = (int[])table.get( key );
            p = buildEntryField( index, form, host, kind, key, arr );
            if( p != null )
            {
                // A record was built, so the count moves to the "last sent" slot arr[1] and the
                // live count restarts at 0; keys of an unknown kind keep their counts.
                arr[1] = arr[0];
                arr[0] = 0;
                if( tail == null )
                {
                    tail = p;
                    f = p;
                }
                else
                {
                    tail.next = p;
                    tail = p;
                }
            }
        }
        return f;
    }

    /**
     * Adds the table's counters to the chain that starts at p. A blank placeholder from
     * newCacheField is first overwritten with the first key's record (id 5, form 3). That key is
     * removed from the table, so its counters are not moved to the "last sent" slot.
     */
    private static void appendTable( BookmarkEntry p, String host, Hashtable table, byte kind )
    {
        if( p == null || table == null || table.isEmpty() )
        {
            return;
        }
        if( !p.packed )
        {
            Enumeration e = table.keys();
            String key = (String)e.nextElement();
            int[] arr = (int[])table.get( key );
            BookmarkEntry n = buildEntryField( 5, (byte)3, host, kind, key, arr );
            p.type = 14;
            p.data = n.data;
            p.packed = !p.packed;
            table.remove( key );
        }
        // New records go after the current last record, so earlier tables keep their place in the
        // chain.
        BookmarkEntry pt = p;
        while( pt.next != null )
        {
            pt = pt.next;
        }
        appendEntries( pt, host, p.id, p.form, table, kind );
    }

    /**
     * Builds the statistics upload. It consists of an inner record with client and device fields,
     * extra info, the counter tables from ParseListener.statTables and a parameter list, wrapped
     * in an outer record with product id, time and the inner bytes, behind a 16-byte header. Any
     * failure gives a one-byte array.
     */
    public final byte[] buildStatsBody()
    {
        // Builds the request body for statistics uploading.
        byte[] body = null;
        byte[] result = null;
        Vector params = new Vector();
        if( telCount > 0 )
        {
            params.addElement( new String[] { "telcount", String.valueOf( telCount ) } );
        }
        params.addElement( new String[] { "tcn", Platform.hasSim() ? "1" : "0" } );
        if( smsCount > 0 )
        {
            params.addElement( new String[] { "smscount", String.valueOf( smsCount ) } );
        }
        params.addElement( new Object[] { "net_type", AppConfig.getNetType() } );
        params.addElement( new Object[] { "de", Platform.getInstance().getDeviceInfo() } );
        // The input-box figures go out only when counter 0 is positive. counterFor maps 0, 8, 5
        // and 7 to counters 0, 3, 1 and 2, so counters {4, 1, 2, 3} give "in:4;pr:3;hi:1;bo:2".
        if( counterFor( (byte)0 ) > 0 )
        {
            StringBuffer buf = new StringBuffer();
            buf.append( "in:" ).append( counterFor( (byte)0 ) ).append( ";pr:" ).append( counterFor( (byte)8 ) ).append( ";hi:" )
                .append( counterFor( (byte)5 ) ).append( ";bo:" ).append( counterFor( (byte)7 ) );
            params.addElement( new String[] { "inputbox", buf.toString() } );
        }
        BookmarkEntry a = null;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream( bs );
        try
        {
            // Tables 0 to 4 of ParseListener.statTables map keys to int[] counters; building the
            // records below moves and resets those counters.
            Hashtable daily = (Hashtable)ParseListener.statTables[0];
            Hashtable channel = (Hashtable)ParseListener.statTables[1];
            Hashtable downloads = (Hashtable)ParseListener.statTables[2];
            Hashtable cells = (Hashtable)ParseListener.statTables[3];
            Hashtable mynav = (Hashtable)ParseListener.statTables[4];

            // Basic information of the browser and the client device.
            BookmarkEntry w = buildFixedFields( (byte)2 );
            BookmarkEntry x = buildDeviceFields( (byte)2 );

            BookmarkEntry z = null;
            if( StringUtil.isNotEmpty( CacheManager.extraInfo ) )
            {
                z = newField( 4, (byte)1, (byte)12, CacheManager.extraInfo );
            }

            // Field 5 holds the daily counters followed by the download, cell and navigation
            // counters, each tagged with its own host string and kind.
            BookmarkEntry y = newCacheField( 5, daily );
            appendTable( y, "dl", downloads, (byte)1 );
            appendTable( y, "csi", cells, (byte)1 );
            appendTable( y, "mynav", mynav, (byte)2 );

            BookmarkEntry u = newCacheField( 6, channel );

            // Field 7 is always sent as one blank record.
            BookmarkEntry v = newCacheField( 7, null );

            BookmarkEntry ps = null;
            if( params.size() > 0 )
            {
                ps = buildListField( 8, params );
                params.removeAllElements();
            }
            a = new BookmarkEntry();
            a.type = 14;
            // Slot 2 stays empty, so field 3 is absent; the slots after it follow field numbers 4
            // to 8.
            a.data = new Object[] { w, x, null, z, y, u, v, ps };
            StyleSheet.write( os, a );
            body = bs.toByteArray();
        }
        catch( IOException e )
        {}
        finally
        {
            StringUtil.close( bs );
            StringUtil.close( os );
            StringUtil.freeRecord( a );
        }
        // The inner body is wrapped only when it was written; otherwise result stays null and the
        // fallback below applies.
        if( body != null )
        {
            bs = new ByteArrayOutputStream();
            os = new DataOutputStream( bs );
            a = null;
            try
            {
                // The request header.
                os.writeByte( ']' );
                os.writeByte( 0 );
                os.writeByte( 11 );
                os.writeByte( (byte)0XCA );
                os.write( new byte[12] );

                BookmarkEntry id = newField( 1, (byte)2, (byte)12, AppMidlet.productId );
                // The send time in milliseconds, as a decimal string.
                BookmarkEntry ti = newField( 2, (byte)2, (byte)12, String.valueOf( System.currentTimeMillis() ) );
                BookmarkEntry fc = newField( 3, (byte)2, (byte)1, new Integer( 0 ) );
                BookmarkEntry fr = newField( 4, (byte)2, (byte)1, new Integer( 0 ) );
                BookmarkEntry ff = newField( 5, (byte)2, (byte)13, body );
                a = new BookmarkEntry();
                a.type = 14;
                a.data = new Object[] { id, ti, fc, fr, ff };

                // The record follows the header.
                byte[] data = serializeRecord( a );
                data = StringUtil.compress( data );
                os.write( data );
                result = bs.toByteArray();
            }
            catch( IOException e )
            {}
            finally
            {
                StringUtil.close( bs );
                StringUtil.close( os );
                StringUtil.freeRecord( a );
            }
        }
        // Callers get a one-byte array rather than null, which marks a body that is not worth
        // uploading.
        if( result == null )
        {
            result = new byte[1]; // An invalid body for uploading.
        }
        return result;
    }

    /**
     * Serializes a record tree and frees it; gives null if writing fails. The caller must not use
     * the record afterwards.
     */
    private static byte[] serializeRecord( BookmarkEntry a )
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream( bs );
        byte[] data = null;
        try
        {
            StyleSheet.write( os, a );
            data = bs.toByteArray();
        }
        catch( IOException e )
        {}
        finally
        {
            StringUtil.close( bs );
            StringUtil.close( os );
            StringUtil.freeRecord( a );
        }
        return data;
    }

    /**
     * Builds a short message request: client and device fields, pid as field 3, a zero field 4,
     * the network type as a one-pair list and a fixed client name. The body is compressed and
     * placed behind a 16-byte header, and any failure gives a one-byte array.
     */
    public static byte[] buildRequestMessage( byte pid )
    {
        byte[] body = null;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream( bs );
        BookmarkEntry a = null;
        try
        {
            // Basic information of the browser and the client device.
            BookmarkEntry w = buildFixedFields( (byte)2 );
            BookmarkEntry x = buildDeviceFields( (byte)2 );
            BookmarkEntry y = newField( 3, (byte)2, (byte)1, new Integer( pid ) );
            BookmarkEntry z = newField( 4, (byte)2, (byte)1, new Integer( 0 ) );
            Vector params = new Vector();
            params.addElement( new Object[] { "net_type", String.valueOf( AppConfig.getNetType() ) } );
            BookmarkEntry u = buildListField( 5, params );
            BookmarkEntry v = newField( 6, (byte)2, (byte)12, "ucbrowser" );
            a = new BookmarkEntry();
            a.type = 14;
            a.data = new Object[] { w, x, y, z, u, v };
            StyleSheet.write( os, a );
            // Unlike buildStatsBody, this body is compressed before the header is written, so the
            // header is simply prepended.
            body = StringUtil.compress( bs.toByteArray() );
        }
        catch( IOException e )
        {}
        finally
        {
            StringUtil.close( bs ); bs = null;
            StringUtil.close( os ); os = null;
            StringUtil.freeRecord( a );
        }

        byte[] retArr = null;
        if( body != null )
        {
            try
            {
                bs = new ByteArrayOutputStream();
                os = new DataOutputStream( bs );
                // Header bytes: '_', 0, 11, 0xCE, then twelve zero bytes.
                os.writeByte( '_' );
                os.writeByte( 0 );
                os.writeByte( 11 );
                os.writeByte( (byte)0xCE );
                os.write( new byte[12] );
                os.write( body );
                retArr = bs.toByteArray();
            }
            catch( Exception e )
            {
            }
            finally
            {
                StringUtil.close( bs );
                StringUtil.close( os );
            }
        }
        if( retArr == null )
        {
            retArr = new byte[1];
        }
        return retArr;
    }

    /**
     * Empty query template of nine fields: ints in positions 1 and 3, a nested record in 6,
     * strings elsewhere.
     */
    public static BookmarkEntry buildNavRecord()
    {
        BookmarkEntry status = newField( 1, (byte)2, (byte)1, null );
        BookmarkEntry json = newField( 2, (byte)2, (byte)12, null );
        BookmarkEntry ncc = newField( 3, (byte)2, (byte)1, null );
        BookmarkEntry key = newField( 4, (byte)2, (byte)12, null );
        BookmarkEntry date = newField( 5, (byte)2, (byte)12, null );
        BookmarkEntry records = newField( 6, (byte)1, (byte)14, null );
        BookmarkEntry ext = newField( 7, (byte)1, (byte)12, null );
        BookmarkEntry format = newField( 8, (byte)2, (byte)12, null );
        BookmarkEntry start = newField( 9, (byte)2, (byte)12, null );
        BookmarkEntry root = new BookmarkEntry();
        root.type = 14;
        root.data = new Object[] { status, json, ncc, key, date, records, ext, format, start };
        return root;
    }

    /**
     * Reads a record-list entry through a template of three ints and a repeated record 4 of eight
     * fields, querying a one-entry table keyed by the entry's name. Gives the first match or null.
     * Positions used by updateRecord: root 0 row limit, 1 checksum, 2 mode, 3 records; in each
     * record 0 operation, 2 target position, 3 url, 4 row value.
     */
    private static BookmarkEntry lookupRecord( BookmarkEntry search )
    {
        BookmarkEntry searchRoot = new BookmarkEntry();
        BookmarkEntry a = newField( 1, (byte)2, (byte)1, null );
        BookmarkEntry b = newField( 2, (byte)2, (byte)1, null );
        BookmarkEntry c = newField( 3, (byte)2, (byte)1, null );

        BookmarkEntry record = new BookmarkEntry();
        record.id = 4;
        record.form = 3;
        record.type = 14;
        BookmarkEntry temp = newField( 1, (byte)1, (byte)1, null );
        BookmarkEntry title = newField( 2, (byte)1, (byte)1, null );
        BookmarkEntry time = newField( 3, (byte)1, (byte)1, null );
        BookmarkEntry url = newField( 4, (byte)2, (byte)12, null );
        BookmarkEntry logo = newField( 5, (byte)1, (byte)12, null );
        BookmarkEntry n = newField( 6, (byte)1, (byte)13, null );
        BookmarkEntry o = newField( 7, (byte)1, (byte)13, null );
        BookmarkEntry p = newField( 8, (byte)1, (byte)1, null );
        record.data = new Object[] { temp, title, time, url, logo, n, o, p };
        searchRoot.type = 14;
        searchRoot.data = new Object[] { a, b, c, record };

        BookmarkEntry result = null;
        Hashtable h = new Hashtable();
        h.put( search.name, search );
        Vector vec = StyleSheet.query( h, search.name, searchRoot );
        if( vec != null && vec.size() > 0 )
        {
            result = (BookmarkEntry)vec.elementAt( 0 );
        }

        return result;
    }

    /**
     * Replaces rows with the non-empty field-4 values of the chain, in order, and stops after max
     * of them. rec must not be null. With max 2 and three filled records, only the first two are
     * kept.
     */
    private void fillRows( BookmarkEntry rec, int max )
    {
        if( rows.size() > 0 )
        {
            rows.removeAllElements(); // release old data.
        }
        BookmarkEntry field = null;
        while( true )
        {
            field = StyleSheet.getField( rec, 4 );
            if( field != null && field.data != null )
            {
                if( rows.size() >= max )
                {
                    return;
                }
                rows.addElement( field.data );
            }

            rec = rec.next;
            if( rec == null )
            {
                return;
            }
        }
    }

    /**
     * Puts the records of an update answer into the cache table. The answer is laid out like
     * buildRequestBody: a 16-byte header (byte 1 set to 1 when the rest is deflated), then record
     * trees one after another. Each root holds field 0 the table key (string), field 1 the stored
     * records of that key (bytes, what StyleSheet.query reads), and optionally field 2 the
     * update interval in seconds (int) and field 3 the address its next update comes from
     * (string). Updated entries are marked changed (id -1, what reloadAll and the loaders apply) and
     * stamped with the current time.
     * Returns the number of entries put.
     */
    public final int applyUpdate( byte[] answer )
    {
        // An answer of 16 bytes or fewer has no room for records after the header.
        if( answer == null || answer.length <= 16 )
        {
            return 0;
        }
        // Makes sure the table exists without reloading it, so entries already in memory are
        // updated rather than replaced.
        initCache( false );
        int count = 0;
        ByteArrayInputStream bs = null;
        DecompressStream zi = null;
        DataInputStream dis = null;
        try
        {
            bs = new ByteArrayInputStream( answer, 16, answer.length - 16 );
            // Byte 1 of the header tells whether the records are deflated; any other value means
            // they are stored plain.
            if( answer[1] == 1 )
            {
                zi = new DecompressStream( bs );
                zi.limit = Integer.MAX_VALUE;
                dis = new DataInputStream( zi );
            }
            else
            {
                dis = new DataInputStream( bs );
            }
            long now = System.currentTimeMillis();
            while( true )
            {
                BookmarkEntry root;
                try
                {
                    root = StyleSheet.read( dis );
                }
                catch( IOException end )
                {
                    // Running out of input, or any read error, ends the list. Records read before
                    // that are kept and counted.
                    break;
                }
                String key = fieldStringOr( StyleSheet.getField( root, 0 ), null );
                byte[] data = fieldBytesOr( StyleSheet.getField( root, 1 ) );
                if( StringUtil.isEmpty( key ) || data == null )
                {
                    // A record without a key or without data is skipped and does not count.
                    continue;
                }
                BookmarkEntry entry = (BookmarkEntry)cacheTable.get( key );
                if( entry == null )
                {
                    entry = new BookmarkEntry();
                    entry.name = key;
                    entry.info = new Object[] { defaultUrl, new Long( now ), "" };
                    cacheTable.put( key, entry );
                }
                // The new bytes are stored plain, so packed is cleared and form set to 0;
                // readRecordBytes then reads them whole without inflating.
                entry.data = data;
                entry.packed = false;
                entry.form = 0;
                // id -1 marks the entry as changed; loadSearchItems reads only entries with this
                // mark.
                entry.id = -1;
                // An answer without field 2 keeps the entry's old interval.
                entry.interval = fieldIntOr( StyleSheet.getField( root, 2 ), entry.interval );
                String next = fieldStringOr( StyleSheet.getField( root, 3 ), null );
                if( entry.info == null || entry.info.length < 3 )
                {
                    entry.info = new Object[] { defaultUrl, new Long( now ), "" };
                }
                // An empty or absent field 3 keeps the current update address.
                if( StringUtil.isNotEmpty( next ) )
                {
                    entry.info[0] = next;
                }
                entry.info[1] = new Long( now );
                count++;
            }
        }
        catch( Exception e )
        {}
        finally
        {
            StringUtil.close( bs );
            StringUtil.close( dis );
            StringUtil.close( zi );
        }
        return count;
    }

    /**
     * Brings the rec list entry up to date. Without upd, or when the record's mode is 1, rows are
     * simply refilled from rec. Otherwise the records of rec are treated as operations on the old
     * list in upd: 0 inserts, 1 deletes and 2 replaces at a 1-based position. rows follows each
     * operation, and the merged list is written back into rec.data.
     */
    public final void updateRecord( BookmarkEntry upd, BookmarkEntry rec )
    {
        try
        {
            if( rec == null || rec.data == null )
            {
                return;
            }
            BookmarkEntry root = lookupRecord( rec );
            if( root == null )
            {
                return;
            }

            BookmarkEntry temp = StyleSheet.getField( root, 0 );
            // The row limit defaults to 50 when the record has no field 0.
            int max = ( temp == null ? 50 : ( (Integer)temp.data ).intValue() );
            BookmarkEntry newRec = StyleSheet.getField( root, 3 );

            if( upd == null )
            {
                fillRows( newRec, max );
            }
            else
            {
                temp = StyleSheet.getField( root, 2 );
                int mode = temp == null ? 0 : ( (Integer)temp.data ).intValue();
                if( mode == 1 )
                {
                    fillRows( newRec, max );
                }
                else
                {
                    BookmarkEntry oldRec = lookupRecord( upd );
                    StringUtil.freeRecord( upd );
                    if( oldRec != null )
                    {
                        BookmarkEntry oldRoot = oldRec;
                        // oldRec is now the head of the old list; oldRoot is kept so that the
                        // whole tree can be freed at the end.
                        oldRec = StyleSheet.getField( oldRec, 3 );
                        String url = null;
                        BookmarkEntry following = null;
                        BookmarkEntry pos = null;
                        BookmarkEntry data = null;
                        int op = -1;
                        int target = -1;
                        int idx = 1;
                        do
                        {
                            following = newRec.next;
                            op = ( ( temp = StyleSheet.getField( newRec, 0 ) ) == null ? -1 : ( (Integer)temp.data ).intValue() );
                            target = ( ( temp = StyleSheet.getField( newRec, 2 ) ) == null ? -1 : ( (Integer)temp.data ).intValue() );
                            // Operations without a code, or with a target outside 0 to max, are
                            // skipped. A target of 0 passes this check but never matches the walk
                            // below, so it changes nothing.
                            if( op != -1 && target >= 0 && target <= max )
                            {
                                idx = 1;
                                temp = oldRec;
                                while( true )
                                {
                                    // The walk stops on the node just before the target: for
                                    // target 3 it stops at idx 2, with temp on node 2 and pos on
                                    // node 3. Target 1 stops at once and is handled through the
                                    // head. A target beyond the end of the list is dropped.
                                    if( target == idx + 1 || target == 1 )
                                    {
                                        pos = temp.next;
                                        data = StyleSheet.getField( newRec, 4 );
                                        switch( op )
                                        {
                                            // Insert: the new record becomes node number target,
                                            // and its row value is inserted at index target - 1
                                            // when that index is at most rows.size().
                                            case 0:
                                                if( target == 1 )
                                                {
                                                    newRec.next = oldRec;
                                                    oldRec = newRec;
                                                }
                                                else
                                                {
                                                    temp.next = newRec;
                                                    newRec.next = pos;
                                                }
                                                if( target - 1 <= rows.size() )
                                                {
                                                    rows.insertElementAt( data.data, target - 1 );
                                                }
                                                break;
                                            // Delete: node number target is unlinked, and the row
                                            // at index target - 1 is removed if it exists.
                                            case 1:
                                                if( target == 1 )
                                                {
                                                    oldRec = oldRec.next;
                                                }
                                                else
                                                {
                                                    temp.next = ( pos == null ? null : pos.next );
                                                }
                                                if( target - 1 < rows.size() )
                                                {
                                                    rows.removeElementAt( target - 1 );
                                                }
                                                break;
                                            // Replace: the new record takes the place of node
                                            // number target, and the row at index target - 1 is
                                            // overwritten if it exists.
                                            case 2:
                                                if( target == 1 )
                                                {
                                                    newRec.next = oldRec.next;
                                                    oldRec = newRec;
                                                }
                                                else
                                                {
                                                    temp.next = newRec;
                                                    newRec.next = ( pos == null ? null : pos.next );
                                                }
                                                if( target - 1 < rows.size() )
                                                {
                                                    rows.setElementAt( data.data, target - 1 );
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }

                                    idx++;
                                    temp = temp.next;
                                    if( temp == null )
                                    {
                                        break;
                                    }
                                }
                            }
                            newRec = following;
                        }
                        while( following != null );
                        // A nonzero checksum is compared with a running hash over the urls of the
                        // merged list, each step adding StringUtil.hash(url, sum) to the sum. On a
                        // mismatch rec.value is cleared; a checksum of 0 skips the check.
                        int checksum = ( (Integer)StyleSheet.getField( root, 1 ).data ).intValue();
                        if( checksum != 0 )
                        {
                            target = 0;
                            temp = oldRec;
                            do
                            {
                                url = (String)StyleSheet.getField( temp, 3 ).data;
                                target += StringUtil.hash( url, target );
                                temp = temp.next;
                            }
                            while( temp != null );
                            if( checksum != target )
                            {
                                rec.value = null;
                            }
                        }
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        DataOutputStream os = new DataOutputStream( bs );
                        try
                        {
                            ( (Object[])root.data )[3] = oldRec;
                            StyleSheet.write( os, root );
                            rec.data = bs.toByteArray();
                            // The rewritten bytes are plain, so packed and form are reset as
                            // applyUpdate does.
                            rec.packed = false;
                            rec.form = 0;
                        }
                        catch( Exception e )
                        {}
                        StringUtil.close( bs );
                        StringUtil.close( os );
                        StringUtil.freeRecord( oldRoot );
                    }
                }
            }
        }
        catch( Exception e )
        {}
        // Reached after any path that did not return early, including swallowed exceptions; an
        // early return when rec or its record is missing leaves id as it was.
        rec.id = 1;
    }

    /**
     * Maps event types to counter slots: 5 and 6 use slot 1, 7 uses slot 2, 8 uses slot 3, and
     * every other type uses slot 0.
     */
    private int counterFor( byte type )
    {
        int value = counters[0];
        switch( type )
        {
            case 5:
            case 6:
                value = counters[1];
                break;
            case 7:
                value = counters[2];
                break;
            case 8:
                value = counters[3];
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Writes the four counters as ints in slot order; readCounters expects this order.
     */
    public final void writeCounters( DataOutputStream os )
    {
        try
        {
            os.writeInt( counters[0] );
            os.writeInt( counters[1] );
            os.writeInt( counters[2] );
            os.writeInt( counters[3] );
        }
        catch( Exception ie )
        {}
    }

    /**
     * Reads four ints in slot order. A short stream updates the slots read before it ended and
     * leaves the rest unchanged.
     */
    public final void readCounters( DataInputStream is )
    {
        try
        {
            counters[0] = is.readInt();
            counters[1] = is.readInt();
            counters[2] = is.readInt();
            counters[3] = is.readInt();
        }
        catch( Exception ie )
        {}
    }

    /**
     * Chooses the item index a slot shows next and stores it in the slot's long[] {stamp, list id,
     * index, ...}. It gives -1 when the slot's list is gone.
     */
    private byte resolveIndex( boolean rotate, Board board, byte[] tag, Object data )
    {
        long[] arr = ( data != null ? (long[])data : getLongRecord( board, tag ) );
        int nid = (int)arr[1];
        if( navItems == null || navItems.size() == 0 || findNavEntry( nid ) == null )
        {
            return -1;
        }
        long ts = arr[0];
        byte idx = (byte)arr[2];
        // A pinned board (one list on the start page) rotates only while autoRotate is set, and
        // clearing that flag makes the rotation happen once.
        if( board.adPinned )
        {
            if( board.autoRotate &&
                ( rotate || System.currentTimeMillis() - ts > navTimeout
                  || ts < lastLoadTime ) )
            {
                board.needsRotate = true;
                board.autoRotate = false;
            }
        }
        else if( rotate || System.currentTimeMillis() - ts > navTimeout
              || ts < lastLoadTime )
        {
            board.needsRotate = true;
        }
        // An unpinned board advances on every call, because the condition holds whenever it is not
        // pinned; a pinned one advances while needsRotate is set.
        if( board.needsRotate || !board.adPinned )
        {
            arr[0] = System.currentTimeMillis();
            idx = nextIndex( nid, idx );
            arr[2] = idx;
        }
        return idx;
    }

    /**
     * Gives the next index of list nid after currIdx, in round-robin order, after dropping expired
     * items. Synchronized because reloadAll and painting may reach the same list.
     */
    private synchronized byte nextIndex( int nid, byte currIdx )
    {
        if( navItems == null )
        {
            return currIdx;
        }
        Object[] entry = findNavEntry( nid );
        if( entry == null || ( (Vector)entry[2] ).size() == 0 )
        {
            return 0;
        }
        // Offsets from the end of the vector: count - 2 is the item before the last, and count - 1
        // the last.
        final int last = -2;
        final int current = -1;
        // Expired items are pruned only until the list has once run empty. Then the last two
        // items, taken before pruning, are put back and the Boolean flag stops any further
        // pruning, so the slot never goes blank.
        if( !( (Boolean)entry[3] ).booleanValue() )
        {
            Vector items = (Vector)entry[2];
            int count = items.size();
            if( count != 0 )
            {
                Object lastShown = null;
                if( count >= 2 )
                {
                    lastShown = items.elementAt( count + last );
                }
                Object currentShown = items.elementAt( count + current );
                long expiry;
                for( int i = count - 1; i >= 0; --i )
                {
                    // Element 4 is the expiry in milliseconds; 0 means the item never expires.
                    expiry = ( (Long)( (Object[])items.elementAt( i ) )[4] ).longValue();
                    if( expiry > 0 && System.currentTimeMillis() >= expiry )
                    {
                        items.removeElementAt( i );
                    }
                }
                if( items.size() == 0 )
                {
                    entry[3] = Boolean.TRUE;
                    if( lastShown != null )
                    {
                        items.addElement( lastShown );
                    }
                    items.addElement( currentShown );
                }
            }
        }
        int currLen = ( (Vector)entry[2] ).size();
        if( currLen <= 1 )
        {
            return 0;
        }
        // The search starts after the last index handed out and skips the one on screen. With 3
        // items, last index 2 and currIdx 0 it tries (2+1)%3 = 0, which equals currIdx, then 1,
        // and gives 1. A list of one item always gives 0.
        byte nextIdx = ( (Byte)entry[1] ).byteValue();
        int size = ( (Vector)entry[2] ).size();
        do
        {
            nextIdx = (byte)( ( nextIdx + 1 ) % size );
        } while( nextIdx == currIdx );
        // Storing the index makes the next call continue from it rather than from the board's own
        // index.
        entry[1] = new Byte( nextIdx );
        return nextIdx;
    }

    /**
     * Linear search of navItems for the list with this id, or null.
     */
    private final Object[] findNavEntry( int id )
    {
        if( navItems == null )
        {
            return null;
        }
        Object[] arr = null;
        for( int i = 0; i < navItems.size(); ++i )
        {
            arr = (Object[])navItems.elementAt( i );
            if( ( (Integer)arr[0] ).intValue() == id )
            {
                return arr;
            }
        }
        return null;
    }

    /**
     * Gets the slot's long[] from board.data, using field 0 of the row tag as index.
     */
    public static long[] getLongRecord( Board board, byte[] tag )
    {
        int index = LayoutBox.readFieldInt( tag, PageStack.rowFields, 0 );
        return (long[])board.data.elementAt( index );
    }

    /**
     * Returns the item at the slot's stored index, or null if the list is gone. The index must
     * already be in range.
     */
    public final Object[] getSelectedEntry( Board board, byte[] tag )
    {
        long[] arr = getLongRecord( board, tag );
        int id = (int)arr[1];
        byte index = (byte)arr[2];
        Object[] navItem = findNavEntry( id );
        if( navItem == null )
        {
            return null;
        }
        Vector items = (Vector)navItem[2];
        return (Object[])items.elementAt( index );
    }

    public final void markLoadTime()
    {
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Opens the slot's current item. An unpinned board advances before navigation, so it shows a
     * different item afterwards. Gives 112 to the caller. The slot's list must exist.
     */
    public final int openUrlFromEntry( Board board, byte[] tag, Object data )
    {
        Object[] navItem = resolveEntry( false, board, tag, data );
        if( !board.adPinned )
        {
            resolveIndex( true, board, tag, data );
        }
        String url = (String)navItem[1];
        String target = "ext:wo:" + url;
        app.navigateTo( target );
        return 112;
    }

    /**
     * Gives the item the slot should show, rotating when needed, or null when the slot's list is
     * gone.
     */
    public final Object[] resolveEntry( boolean rotate, Board board, byte[] tag, Object data )
    {
        long[] arr = ( data != null ? (long[])data : getLongRecord( board, tag ) );
        int id = (int)arr[1];
        byte index = (byte)arr[2];
        Object[] result = null;
        if( navItems != null )
        {
            Object[] prop = findNavEntry( id );
            if( prop != null )
            {
                Vector items = (Vector)prop[2];
                byte[] keyCodeBuff = board.getRawData();
                // An index out of range, such as the -1 that showAdSlot stores, is replaced by a
                // forced rotation.
                if( index >= items.size() || index < 0 )
                {
                    index = resolveIndex( true, board, tag, data );
                }
                else
                {
                    // When rotate is set, a board whose raw data starts with a byte other than
                    // 0x3c may rotate under the usual timing rules; other boards keep their index.
                    if( rotate && keyCodeBuff != null && keyCodeBuff[0] != 0x3c )
                    {
                        index = resolveIndex( false, board, tag, data );
                    }
                }
                result = (Object[])items.elementAt( index );
            }
        }
        return result;
    }

    /**
     * Adds one link-slot row for list "sl_ad_<n>" when that list has items, and gives its height,
     * or 0. The row's data {now, n, -1, 60} starts with index -1, so the first resolve picks an
     * item.
     */
    public final int showAdSlot( Board board, String key )
    {
        int nid = StringUtil.parseInt( key.substring( ( "sl_ad_" ).length() ) );
        Object[] entry = null;
        boolean contains = navItems != null && navItems.size() > 0
            && ( entry = findNavEntry( nid ) ) != null
            && ( (Vector)entry[2] ).size() > 0;
        int height = 0;
        if( contains )
        {
            short x = board.textWidth;
            height = StringUtil.fontHeight( board.font );
            PageStack.buildRecord( board, 60, x, height, new long[]{ System.currentTimeMillis(), nid, -1L, 60L } );
        }
        return height;
    }

    /**
     * Adds link-slot rows to the lp_navi start page only, and gives their total height. With one
     * list the board is pinned, and the list gets two slots when it has at least two items; with
     * more lists, only the first two get a slot each.
     */
    public final int renderNavItems( Board board )
    {
        int height = 0;
        int size;
        if( !"ext:lp:lp_navi".equals( board.url ) ||
            navItems == null ||
            ( size = navItems.size() ) <= 0 )
        {
            return 0;
        }
        board.beginBlock( 0, 0 );
        Object[] entry;
        if( size == 1 )
        {
            board.adPinned = true;
            entry = (Object[])navItems.elementAt( 0 );
            if( ( (Vector)entry[2] ).size() >= 2 )
            {
                height += showAdSlot( board, "sl_ad_" + entry[0] );
            }
            height += showAdSlot( board, "sl_ad_" + entry[0] );
        }
        else if( size > 1 )
        {
            entry = (Object[])navItems.elementAt( 0 );
            height += showAdSlot( board, "sl_ad_" + entry[0] );
            entry = (Object[])navItems.elementAt( 1 );
            height += showAdSlot( board, "sl_ad_" + entry[0] );
        }
        board.endBlock();
        return height;
    }

    /**
     * Paints the slot's current item into rect {left, top, width, height}. The image is at the
     * left, centred vertically when shorter than the row, and the title follows 2 pixels after it,
     * cut with "..." to the remaining width. Always gives true.
     */
    public final boolean paintNavItem( Graphics2 canvas, Board board, byte[] tag, int[] rect, Object data )
    {
        int left = rect[0];
        int top = rect[1];
        int width = rect[2];
        int height = rect[3];
        int color = AppConfig.colors[225];
        Object[] entry = resolveEntry( true, board, tag, data );
        if( entry != null )
        {
            String title = (String)entry[0];
            Image image = (Image)entry[3];
            int x = left;
            if( image != null )
            {
                int y = image.getHeight() > height ? top : top + ( height - image.getHeight() >> 1 );
                canvas.save();
                canvas.clipRect( left, top, width, height );
                canvas.drawImage( image, left, y, Graphics.TOP | Graphics.LEFT );
                canvas.restore();
                x = left + ( image.getWidth() + 2 );
            }
            if( title != null )
            {
                int textWidth = width - ( x - left );
                canvas.setColor( color );
                canvas.setColor( AppConfig.colors[408] );
                canvas.setFont( board.font );
                canvas.drawString( title, x, top, textWidth, height, 1, 2, "...", true, 0 );
            }
        }
        return true;
    }

    /**
     * Re-applies the table without the full reload steps.
     */
    public final synchronized void refresh( boolean rotate )
    {
        reloadAll( rotate, false );
    }

    /**
     * Applies the cached records: stored resources, start-page reset, link-slot lists, sidebar
     * icons and panes, search engines, client parameters, dialogs, help page, cp parameters,
     * broadcast messages, the operator whitelist and the url-input rows. The finally block saves
     * the table when rotate is set, then trims the entries and repaints. Synchronized with
     * refresh, so two applications never interleave.
     */
    public final synchronized void reloadAll( boolean rotate, boolean reload )
    {
        if( cacheTable == null || cacheTable.isEmpty() )
        {
            return;
        }
        boolean ret = true;
        try
        {
            // The uc_resource bytes are read, inflated if packed, dropped from the entry, and
            // applied only when Resources accepts them. Failures here do not stop the rest.
            BookmarkEntry ucResource = (BookmarkEntry)cacheTable.get( "uc_resource" );
            try
            {
                byte[] data = null;
                if( ucResource != null && ( data = readRecordBytes( ucResource ) ) != null && data.length > 1 )
                {
                    ucResource.data = null;
                    if( Resources.isValid( data, false ) )
                    {
                        Resources.apply( data );
                    }
                }
            }
            catch( Exception se )
            {}
            // Skipped when reload is true; otherwise the current page layout, skin, navigation bar
            // and menus are rebuilt before the records are applied.
            if( !reload )
            {
                if( app.savedPage != -1 )
                {
                    app.restorePage( app.savedPage );
                }
                if( Platform.isLowMemory() )
                {
                    Platform.freeMemory();
                }
                app.resetLayout();
                app.reloadSkin();
                NavigationBar.getInstance().reset();
                app.updateMenus();
            }
            Enumeration list = cacheTable.keys();
            String key = null;
            Vector entries = new Vector();
            boolean navChanged = false;
            while( list.hasMoreElements() )
            {
                key = (String)list.nextElement();
                // Each "sl_ad_<n>" entry becomes one list of link items: {title, url, string,
                // image bytes, expiry in seconds}.
                if( key.startsWith( "sl_ad_" ) )
                {
                    BookmarkEntry r = new BookmarkEntry();
                    BookmarkEntry n = newField( 1, (byte)2, (byte)12, null );
                    BookmarkEntry no = newField( 2, (byte)2, (byte)12, null );
                    BookmarkEntry e = newField( 3, (byte)2, (byte)12, null );
                    BookmarkEntry b = newField( 4, (byte)2, (byte)13, null );
                    BookmarkEntry ca = newField( 5, (byte)1, (byte)1, null );
                    BookmarkEntry pa = newField( 1, (byte)3, (byte)14,
                                                      new Object[] { n, no, e, b, ca } );
                    r.type = 14;
                    r.data = new Object[] { pa };
                    ( (BookmarkEntry)cacheTable.get( key ) ).id = -1;
                    Vector result = StyleSheet.query( cacheTable, key, r );
                    if( result == null || result.isEmpty() )
                    {
                        continue;
                    }

                    BookmarkEntry adFld = (BookmarkEntry)result.elementAt( 0 );
                    BookmarkEntry p = null;
                    if( adFld != null )
                    {
                        Vector v = new Vector();
                        int index = StringUtil.parseInt( key.substring( ( "sl_ad_" ).length() ) );
                        Object[] navEntry = new Object[] { new Integer( index ), null, v, Boolean.FALSE };
                        p = StyleSheet.getField( adFld, 0 );
                        do
                        {
                            try
                            {
                                BookmarkEntry ip = StyleSheet.getField( p, 0 );
                                BookmarkEntry ms = StyleSheet.getField( p, 1 );
                                BookmarkEntry mse = StyleSheet.getField( p, 2 );
                                BookmarkEntry nd = StyleSheet.getField( p, 3 );
                                String title = fieldStringOr( ip, null );
                                // Field 4 is an absolute expiry in seconds, turned into
                                // milliseconds; items already past it are skipped. The continue
                                // still runs the finally block, so p advances.
                                long timeout = fieldIntOr( StyleSheet.getField( p, 4 ), 0 ) * 1000L;
                                if( timeout > 0 && System.currentTimeMillis() >= timeout )
                                {
                                    continue;
                                }
                                String url = fieldStringOr( ms, null );
                                String array_2 = fieldStringOr( mse, null );
                                byte[] imgData = fieldBytesOr( nd );
                                Image img = null;
                                if( imgData != null && imgData.length > 0 )
                                {
                                    try
                                    {
                                        // An image that cannot be decoded leaves img null, and the
                                        // item is still kept, without a picture.
                                        img = StringUtil.createImage( imgData, imgData.length );
                                    }
                                    catch( Exception ie )
                                    {}
                                }

                                v.addElement( new Object[] { title, url, array_2,
                                                             img, new Long( timeout ) } );
                            }
                            catch( Exception e2 )
                            {}
                            finally
                            {
                                p = p.next;
                            }
                        }
                        while( p != null );
                        // Lists without a live item are not kept. The first index is chosen at
                        // random, so lists start on different items.
                        if( v.size() > 0 )
                        {
                            entries.addElement( navEntry );
                            Random random = new Random();
                            navEntry[1] = new Byte( (byte)( Math.abs( random.nextInt() ) % v.size() ) );
                        }
                    }
                    StringUtil.freeRecord( adFld );
                }
            }
            // Only a reload can report a change, and only when the number of lists differs from
            // the previous one.
            if( reload && ( navItems == null && entries.size() > 0
                    || navItems != null && navItems.size() != entries.size() ) )
            {
                navChanged = true;
            }

            navItems = entries.size() == 0 ? null : entries;
            if( navChanged )
            {
                // The start page is rebuilt with lp_navi marked as changed, then marked as settled
                // again. The table must hold lp_navi whenever the list count changes.
                BookmarkEntry navi = (BookmarkEntry)cacheTable.get( "lp_navi" );
                if( navi.id != -1 )
                {
                    navi.id = -1;
                }
                app.reloadNavi();
                navi.id = 0;
                app.naviState = 0;
            }
            // Order matters: icons go into settingsTable before the panes that use them, and
            // start-page search engines load before the share list.
            loadSidebarIcons();
            ret = loadSideBar( reload );
            loadSearchItems( 0, rotate );
            applyUcParams();
            showDialogs();
            loadSearchItems( 1, rotate );

            // Shows the help page once after a version change.
            if( !helpPending && !lastPageTag.equals( AppMidlet.kernelVersion ) )
            {
                lastPageTag = AppMidlet.kernelVersion;
                helpPending = true;
                AppConfig.onVersionChanged();
            }
            if( helpPending )
            {
                helpPending = false;
                // The help page is looked up among open pages first, then among tabs; if neither
                // has it, the flag is still cleared.
                Board help = app.findPage( "lp_help" );
                if( help == null )
                {
                    help = app.findTab( "lp_help" );
                }
                if( help != null )
                {
                    app.showPage( help, 1 );
                    app.setFocus( 2 );
                }
            }
            applyCpParams( cacheTable );
            processBcMessages();
            operatorWhitelist = readOperatorWhitelist( cacheTable );
            updateRecord( null, (BookmarkEntry)cacheTable.get( "iu_url_input" ) );
        }
        catch( Exception e )
        {
            // A failure ends the application silently, but the finally block below still saves
            // (when asked), trims and repaints.
            return;
        }
        catch( OutOfMemoryError ome )
        {
            return;
        }
        finally
        {
            // Saving needs both rotate and a loadSideBar result of true. After a reload, a changed
            // lp_navi entry also moves the start page's navi state to 1.
            if( rotate && ret )
            {
                ret = saveResources();
                if( reload && cacheTable != null &&
                    cacheTable.containsKey( "lp_navi" ) &&
                    ( (BookmarkEntry)cacheTable.get( "lp_navi" ) ).id == -1 )
                {
                    AppMidlet.getInstance().naviState = 1;
                }
            }

            // When the sidebar did not report success, or saving failed, Resources is cleared.
            if( !ret )
            {
                Resources.clear();
            }
            releaseEntries();
            app.setLoadType( 99 );
            app.refreshScreen();
        }
    }

    /**
     * Reads the sl_operators_whitelist record, a repeated {int, string}, and gives its strings in
     * order, with null where a value is not a String. Gives null when the record is absent, and an
     * empty array when the query result holds a null.
     */
    private static String[] readOperatorWhitelist( Hashtable table )
    {
        BookmarkEntry root = new BookmarkEntry();
        BookmarkEntry na = newField( 1, (byte)2, (byte)1, null );
        BookmarkEntry url = newField( 2, (byte)2, (byte)12, null );

        BookmarkEntry item = newField( 1, (byte)3, (byte)14,
                        new Object[]{ na, url } );
        root.type = 14;
        root.data = new Object[]{ item };
        BookmarkEntry p = null;
        Vector vec = new Vector();
        Vector result = StyleSheet.query( table, "sl_operators_whitelist", root );
        if( result == null || result.isEmpty() )
        {
            return null;
        }
        BookmarkEntry mainField = (BookmarkEntry)result.elementAt( 0 );
        if( mainField != null )
        {
            p = StyleSheet.getField( mainField, 0 );
            do
            {
                try
                {
                    BookmarkEntry b = StyleSheet.getField( p, 1 );
                    vec.addElement( b.data instanceof String ? (String)b.data : null );
                }
                catch( Exception e )
                {}
                finally
                {
                    p = p.next;
                }
            }
            while( p != null );
        }
        StringUtil.freeRecord( mainField );
        String[] retArr = new String[vec.size()];
        vec.copyInto( retArr );
        return retArr;
    }

    /**
     * Puts one Image into app.settingsTable for each item of sl_sidebar_custom, keyed by the
     * item's second string field. Items that fail to decode are skipped; the map is created on
     * first use.
     */
    private void loadSidebarIcons()
    {
        Image image;
        BookmarkEntry m = null;
        try
        {
            if( app.settingsTable == null )
            {
                app.settingsTable = new Hashtable();
            }
            m = buildSidebarQuery();
            Vector arrayEntries = StyleSheet.query( cacheTable, "sl_sidebar_custom", m );
            m = null;
            if( arrayEntries == null || arrayEntries.size() <= 0 )
            {
                return;
            }
            m = (BookmarkEntry)arrayEntries.elementAt( 0 );
            BookmarkEntry p = StyleSheet.getField( m, 0 );
            BookmarkEntry a, b;
            String str;
            do
            {
                try
                {
                    a = StyleSheet.getField( p, 1 );
                    b = StyleSheet.getField( p, 2 );
                    str = (String)a.data;
                    byte[] bin = (byte[])b.data;
                    image = StringUtil.createImage( bin, bin.length );

                    app.settingsTable.put( str, image );
                }
                catch( Exception e )
                {}
                finally
                {
                    p = p.next;
                }
            }
            while( p != null );
            arrayEntries.removeAllElements();
        }
        catch( Throwable th )
        {}
        finally
        {
            StringUtil.freeRecord( m );
        }
    }

    /**
     * Trims every entry after an application, so decoded record trees do not stay in memory.
     */
    private final void releaseEntries()
    {
        if( cacheTable == null )
        {
            return;
        }
        Enumeration e = cacheTable.elements();
        while( e.hasMoreElements() )
        {
            StringUtil.trimRecord( (BookmarkEntry)e.nextElement() );
        }
    }

    /**
     * Reads sl_uc_param, a repeated {name, key, value}; here field 1 is used as the parameter name
     * and field 2 as its value. Each known name updates one setting, and empty values are ignored.
     */
    private final void applyUcParams()
    {
        BookmarkEntry root = new BookmarkEntry();
        BookmarkEntry name = newField( 1, (byte)1, (byte)12, null );
        BookmarkEntry key = newField( 2, (byte)2, (byte)12, null );
        BookmarkEntry value = newField( 3, (byte)2, (byte)12, null );
        BookmarkEntry ref = newField( 1, (byte)3, (byte)14,
                                            new Object[]{ name, key, value } );
        root.type = 14;
        root.data = new Object[]{ ref };
        Vector result = StyleSheet.query( cacheTable, "sl_uc_param", root );
        if( result == null || result.isEmpty() )
        {
            return;
        }
        BookmarkEntry mainField = (BookmarkEntry)result.elementAt( 0 );
        BookmarkEntry p = null;
        String paramName = null;
        String val = null;
        String[] arr = null;
        if( mainField != null )
        {
            p = StyleSheet.getField( mainField, 0 );
            do
            {
                try
                {
                    BookmarkEntry a = StyleSheet.getField( p, 1 );
                    BookmarkEntry b = StyleSheet.getField( p, 2 );
                    paramName = fieldStringOr( a, null );
                    val = fieldStringOr( b, null );
                    if( StringUtil.isNotEmpty( val ) )
                    {
                        if( "sl_download_ad".equals( paramName ) )
                        {
                            int seconds = StringUtil.parseInt( val );
                            // Seconds become milliseconds; a value of zero or less keeps the
                            // current interval.
                            DownloadManager.instance.adInterval = seconds > 0 ? seconds * 1000 : DownloadManager.instance.adInterval;
                        }
                        else if( "csi_prefix".equals( paramName ) )
                        {
                            csiPrefix = val;
                        }
                        else if( "csi_maxad".equals( paramName ) )
                        {
                            csiMaxAd = (byte)Math.min( StringUtil.parseInt( val ), 5 );
                        }
                        else if( "uc_themes_addr".equals( paramName ) )
                        {
                            AppConfig.themesAddr = val;
                        }
                        else if( "sidebar_domain".equals( paramName ) )
                        {
                            // The four built-in domains are kept and the list is appended after
                            // them, so "a.example,b.example" gives six domains. A later value
                            // replaces earlier additions rather than adding to them.
                            int len = ( arr = StringUtil.split( val, "," ) ).length;
                            if( len > 0 )
                            {
                                String[] domains = new String[len + 4];
                                System.arraycopy( sidebarDomains, 0, domains, 0, 4 );
                                System.arraycopy( arr, 0, domains, 4, len );
                                sidebarDomains = domains;
                            }
                        }
                        else if( "uc_downloadsafe_flag".equals( paramName ) )
                        {
                            downloadSafeFlag = StringUtil.parseInt( val );
                        }
                        else if( "uc_accept_mark".equals( paramName ) )
                        {
                            acceptMark = val;
                        }
                        else if( "navi_icon_addr".equals( paramName ) )
                        {
                            NavigationBar.getInstance().iconAddr = val;
                        }
                        else if( "navi_icon_flag".equals( paramName ) )
                        {
                            // A value that does not parse gives the flag -1.
                            NavigationBar.getInstance().iconFlag = (byte)StringUtil.parseInt( val, -1 );
                        }
                        else if( "advise_menu".equals( paramName ) )
                        {
                            feedbackUrl = val;
                        }
                        else if( "weibo_index".equals( paramName ) )
                        {
                        }
                        else if( "ft_share".equals( paramName ) )
                        {
                            shareUrl = val;
                        }
                        else if( "uclx_server_addr".equals( paramName ) )
                        {
                            uclxServer = val;
                        }
                        else if( "localfoxy_list".equals( paramName ) )
                        {
                        }
                        else if( "UPD_SUSPEND_SPAN".equals( paramName ) )
                        {
                            // Days, at least 1, become milliseconds: 3 gives 3 * 86400000 =
                            // 259200000.
                            long day = StringUtil.parseInt( val, 1 );
                            if( day < 1 )
                            {
                                day = 1;
                            }
                            AppConfig.updateSuspendSpan = day * 24L * 3600L * 1000L;
                        }
                    }
                }
                catch( Exception exception )
                {}
                finally
                {
                    p = p.next;
                }
            }
            while( p != null );
        }
        StringUtil.freeRecord( mainField );
    }

    /**
     * Opens one lp_dialog page per dialog record found, 50 ms apart, then shows a hint chosen by
     * the input type (touch screen or qwerty), if one applies.
     */
    private void showDialogs()
    {
        BookmarkEntry m = buildScreenFields();
        Vector arrayEntries = StyleSheet.query( cacheTable, "lp_dialog", m );
        if( arrayEntries == null || arrayEntries.isEmpty() )
        {
            return;
        }
        Board board;
        int count = arrayEntries.size();
        for( int i = 0; i < count; ++i )
        {
            StringUtil.sleep( 50L );
            board = Board.create( 0, 4 );
            board.setUrl( "ext:lp:lp_dialog" );
            app.showPage( board, 1 );
        }
        if( count > 0 )
        {
            String tip = null;
            if( Platform.isTouchScreen() )
            {
                tip = Resources.getString( 364 );
            }
            else if( Platform.isQwerty() )
            {
                tip = Resources.getString( 373 );
            }
            if( tip != null )
            {
                app.setHint( tip );
            }
        }
        StringUtil.freeRecord( m );
    }

    /**
     * Reads search engines (type 0, sl_start_search) or the share list (type 1, sl_sharepage) when
     * that entry carries applyUpdate's changed mark, id -1. Only type 0 fills searchItems.
     */
    private final void loadSearchItems( int type, boolean isHighlight )
    {
        BookmarkEntry holder;
        if( ( holder = (BookmarkEntry)cacheTable.get(
                        type == 0 ? "sl_start_search" : "sl_sharepage" ) ) == null ||
            holder.id != -1 )
        {
            return;
        }
        BookmarkEntry m = buildSidebarQuery();
        Vector arrayEntries = StyleSheet.query( cacheTable,
            type == 0 ? "sl_start_search" : "sl_sharepage", m );
        if( arrayEntries == null || arrayEntries.isEmpty() )
        {
            return;
        }
        BookmarkEntry first = (BookmarkEntry)arrayEntries.elementAt( 0 );
        if( first != null )
        {
            if( type == 0 )
            {
                if( searchItems != null )
                {
                    searchItems.removeAllElements();
                }
                else
                {
                    searchItems = new Vector();
                }
            }
            BookmarkEntry p = StyleSheet.getField( first, 0 );
            boolean s = true;
            do
            {
                try
                {
                    BookmarkEntry a = StyleSheet.getField( p, 0 );
                    BookmarkEntry b = StyleSheet.getField( p, 1 );
                    BookmarkEntry c = StyleSheet.getField( p, 2 );
                    String tag = (String)a.data;
                    String url = (String)b.data;
                    byte[] bin = (byte[])c.data;
                    if( type == 0 )
                    {
                        Image image = StringUtil.createImage( bin, bin.length );
                        searchItems.addElement( new Object[] { tag, url, image } );
                        c = StyleSheet.getField( p, 3 );
                        // With isHighlight set, the first item whose field 3 is 1 or 2 decides the
                        // choice and later items are not considered. 2 always selects its tag, and
                        // 1 selects it only when nothing is selected yet.
                        if( s && isHighlight &&
                            c.data instanceof Integer )
                        {
                            int selection = ( (Integer)c.data ).intValue();
                            if( selection == 2 ||
                                ( selection == 1 && StringUtil.isEmpty( selectedItem ) ) )
                            {
                                selectedItem = tag;
                            }
                            if( selection == 2 || selection == 1 )
                            {
                                s = false;
                            }
                        }
                    }
                }
                catch( Exception e )
                {}
                finally
                {
                    p = p.next;
                }
            }
            while( p != null );
        }
        StringUtil.freeRecord( first );
    }

    /**
     * Checks for the auto-update events.
     */
    public final boolean tryAutoUpdate()
    {
        return runAutoUpdate( false, false );
    }

    /**
     * Performs the auto-update check.
     */
    public final boolean runAutoUpdate( boolean refresh, boolean force )
    {
        // A second call while a check is running gets false at once.
        if( !ready )
        {
            return false;
        }
        ready = false;
        if( refresh )
        {
            // Zeroing the last time makes the 10-minute gate below pass.
            lastCheckTime = 0;
        }
        long sinceLastCheck = System.currentTimeMillis() - lastCheckTime;
        try
        {
            // With the last check 9 minutes ago nothing happens and false is returned; the gate
            // applies to forced checks as well.
            if( sinceLastCheck <= 10 * 60 * 1000 ) // check at most every 10 minutes.
            {
                ready = true;
                return false;
            }
            String addr = null;
            // A queued address goes first and is used once.
            if( lastUrl != null )
            {
                addr = lastUrl;
                lastUrl = null;
            }
            else if( cacheTable != null )
            {
                boolean isDefault = false;
                BookmarkEntry due = null;
                BookmarkEntry entry = null;
                long longestWait = -1;
                int longestWaitInterval = -1;
                long now = System.currentTimeMillis();
                long interval;
                Enumeration list = cacheTable.elements();
                while( list.hasMoreElements() )
                {
                    entry = (BookmarkEntry)list.nextElement();
                    // First pass: among update sources (entries named "null"), pick the one most
                    // overdue, that is, with now minus its last time at least interval * 1000. On
                    // a tie the longer interval wins.
                    if( "null".equals( entry.name ) )
                    {
                        long time = ( (Long)entry.info[1] ).longValue();
                        int entryInterval = entry.interval;
                        interval = now - time;
                        if( interval >= entryInterval * 1000 &&
                            ( interval > longestWait || interval == longestWait && entryInterval > longestWaitInterval ) )
                        {
                            longestWait = interval;
                            longestWaitInterval = entryInterval;
                            due = entry;
                        }
                    }
                }
                // Only when no source is due are the other entries considered; an interval of 0
                // means such an entry is never due.
                if( due == null )
                {
                    list = cacheTable.elements();
                    while( list.hasMoreElements() )
                    {
                        entry = (BookmarkEntry)list.nextElement();
                        if( !"null".equals( entry.name ) )
                        {
                            long time = ( (Long)entry.info[1] ).longValue();
                            int entryInterval = entry.interval;
                            if( entryInterval != 0 && ( interval = now - time ) >= entryInterval * 1000 &&
                                ( interval > longestWait || interval == longestWait && entryInterval > longestWaitInterval ) )
                            {
                                longestWait = interval;
                                longestWaitInterval = entryInterval;
                                due = entry;
                            }
                        }
                    }
                }
                else if( AppConfig.defaultUsEnabled )
                {
                    String defaultVal = defaultUrl;
                    if( defaultVal.startsWith( "http://" ) )
                    {
                        defaultVal = defaultVal.substring( 7 );
                    }
                    isDefault = due.info[0].equals( defaultVal );
                }
                if( due != null )
                {
                    String urlString = (String)due.info[0];
                    if( naviParamsSet != null )
                    {
                        naviParamsSet.removeAllElements();
                    }
                    // Every entry with the same address as the chosen one is stamped now and sent
                    // as a pair. When the choice is not an update source, entries with another
                    // interval that are not yet due are left out.
                    boolean persistent = due.name.equals( "null" );
                    list = cacheTable.elements();
                    while( list.hasMoreElements() )
                    {
                        BookmarkEntry other = (BookmarkEntry)list.nextElement();
                        long otherTime = ( (Long)other.info[1] ).longValue();
                        int otherInterval = other.interval;
                        if( !persistent && other.interval != due.interval && now - otherTime < otherInterval * 1000
                            || !( (String)other.info[0] ).equals( (String)due.info[0] ) )
                        {
                            continue;
                        }
                        other.info[1] = new Long( now );
                        naviParamsSet.addElement( new Object[] {
                                other.name, ( isDefault ? null : other.value ) } );
                    }
                    addr = urlString;
                }
            }
            // No queued address and nothing due: no request, and the last check time is left
            // unchanged.
            if( addr == null )
            {
                ready = true;
                return false;
            }
            // The 10-minute gate counts from this request, not from the earlier check that found
            // nothing due.
            lastCheckTime = System.currentTimeMillis();
            if( addr.startsWith( "http://" ) )
            {
                addr = addr.substring( 7 );
            }
            // Forced checks use page kind 61, ordinary ones 62.
            int kind = force ? 61 : 62;
            Board board = PageFactory.createPage( kind );
            board.setSourceType( 1 );

            String[] headers = new String[] { null,
                            "application/x-www-form-urlencoded", null };

            PageStack stack = app.currentTab();
            ParseListener loader = new ParseListener( app, stack, board,
                            addr, 0, null, null, null, null, headers,
                            kind, null, 5 );
            app.setTask( loader );
            loader.start();
        }
        catch( Throwable e )
        {
            ready = true;
            return false;
        }
        ready = true;
        return true;
    }

    /**
     * Prepares a start-page pane board for the resource id, for example "ext:lp:lp_favor", whose
     * key after the last ':' is "lp_favor". It renders the cached record of that key when there is
     * one, and otherwise builds lp_navi or lp_favor from built-in code. Gives true only when
     * lp_navi came from the cache.
     */
    private boolean openExtPage( Board board, String resourceId )
    {
        boolean ret = false;
        board.setUrl( resourceId );
        board.flags |= 4;
        board.setMode( 9 );
        if( "ext:lp:lp_navi".equals( resourceId ) )
        {
            board.setMode( 14 );
        }
        String shortKey = resourceId.substring(
                        resourceId.lastIndexOf( ':' ) == -1 ? 0 :
                        resourceId.lastIndexOf( ':' ) + 1,
                        resourceId.length() );
        String destCmd = "ext:lp:lp_dw_manager";
        // The download-manager pane gets its url and flags but no content here.
        if( !destCmd.equals( resourceId ) )
        {
            BookmarkEntry value = null;
            value = buildScreenFields(); // construct the main record firstly

            value = StyleSheet.queryFirst( cacheTable, shortKey, value );
            if( value != null )
            {
                renderRecordPage( board, value );
                board.setMode( 21 );
                if( "lp_navi".equals( shortKey ) )
                {
                    ret = true;
                    showLicense();
                    app.resetHome();

                    PageStack stack = app.currentTab();
                    stack.replacePage( stack.getCurrentPage() );
                }
                else if( "lp_favor".equals( shortKey ) )
                {
                    board.setTitle( Resources.getString( 3 ) );
                    board.refresh();
                }
            }
            else if( "lp_navi".equals( shortKey ) )
            {
                AppMidlet.buildLpNavi( board );
                app.resetHome();
                showLicense();
                PageStack stack = app.currentTab();
                stack.replacePage( stack.getCurrentPage() );
            }
            else if( "lp_favor".equals( shortKey ) )
            {
                Bookmarks bookmarks = new Bookmarks( app, null, 4 );

                bookmarks.attach( board );
                board.setBookmarks( bookmarks );
            }
            StringUtil.freeRecord( value );
        }
        // Bit 1 of state is set on every path, the download-manager pane included.
        board.state |= 1;
        return ret;
    }

    /**
     * Builds the start-page panes and their menu from sl_side_bar, but only when this is not a
     * reload and no panes exist yet. In every other case it returns true without changes. Without
     * a record the default pages are opened instead.
     */
    private final boolean loadSideBar( boolean reloadFromCache )
    {
        if( !reloadFromCache && ( app.entries == null || app.entries.size() <= 0 ) )
        {
            boolean s = false;

            BookmarkEntry m = buildSidebarQuery();
            BookmarkEntry arrayEntries = StyleSheet.queryFirst(
                            cacheTable, "sl_side_bar", m );
            if( arrayEntries != null )
            {
                String data = null;
                Board navi;
                if( app.entries != null )
                {
                    app.entries.removeAllElements();
                }
                else
                {
                    app.entries = new Vector();
                }
                // Menu type -124: each item's number is the pane's position in app.entries.
                app.bottomPane = new Menu( -124 );

                BookmarkEntry p = StyleSheet.getField(
                                arrayEntries, 0 );
                BookmarkEntry a, b, c;
                do
                {
                    try
                    {
                        a = StyleSheet.getField( p, 0 );
                        b = StyleSheet.getField( p, 1 );
                        c = StyleSheet.getField( p, 2 );
                        String str = (String)a.data;
                        data = (String)b.data;
                        // The download-manager target gets no pane; the continue still runs the
                        // finally block, so the next item is read.
                        if( "ext:lp:lp_dw_manager".equals( data ) )
                        {
                            continue;
                        }
                        byte[] img = (byte[])c.data;
                        navi = Board.create( 2, 4 );
                        Image im;
                        try
                        {
                            im = StringUtil.createImage( img, img.length );
                        }
                        catch( Exception e )
                        {
                            im = Resources.getImage( 29 );
                        }
                        // The bar height is the latest icon height plus 8 pixels, so the last pane
                        // added decides it.
                        PageStack.defaultBarHeight = (byte)( im.getHeight() + 2 * 4 );
                        // Pane layout: {target url, icon, board, title, raw icon bytes}.
                        Object[] objs = new Object[] { data, im, navi, str, img };
                        app.entries.addElement( objs );
                        app.bottomPane.addItem( str, (byte)( app.entries.size() - 1 ) );
                        if( openExtPage( navi, data ) )
                        {
                            s = true;
                        }
                    }
                    catch( OutOfMemoryError oom )
                    {}
                    catch( Throwable th )
                    {}
                    finally
                    {
                        p = p.next;
                    }
                }
                while( p != null );
                app.updatePageOrder();
            }
            else
            {
                app.initPages();
                showLicense();
            }
            // The panes exist now: the pane button is built and the start page is laid out again
            // with their strip (applyScreenMode and the first tab came before them).
            app.createOverlay();
            app.getItemAt( app.currentTabIndex ).updateViewBounds();
            StringUtil.freeRecord( arrayEntries );
            return s;
        }

        return true;
    }

    /**
     * Saves the table through Resources after clearing mode-2 images and the reslist data; gives
     * false for an empty table or a failed save.
     */
    private final boolean saveResources()
    {
        boolean ret = false;
        if( cacheTable != null && !cacheTable.isEmpty() )
        {
            ImageCache.clearByMode( 2, null );
            if( cacheTable.containsKey( "reslist" ) )
            {
                ( (BookmarkEntry)cacheTable.get( "reslist" ) ).data = null;
            }
            ret = Resources.save( cacheTable );
        }
        return ret;
    }

    /**
     * Sets every entry's id to 1, the value updateRecord leaves, so loadSearchItems skips them
     * until applyUpdate marks them -1 again.
     */
    public final void markAllNew()
    {
        if( cacheTable == null || cacheTable.isEmpty() )
        {
            return;
        }
        Enumeration list = cacheTable.elements();
        while( list.hasMoreElements() )
        {
            ( (BookmarkEntry)list.nextElement() ).id = 1;
        }
    }

    /**
     * Gives the record for key, using "ext:lp:" + key as the cache key in ImageCache, and loads it
     * through Resources on a miss.
     */
    public static BookmarkEntry getExtRecord( String key )
    {
        String str = "ext:lp:" + key;
        Object o = ImageCache.getCached( str );
        if( o == null )
        {
            o = Resources.loadRecord( key );
            ImageCache.putCached( str, o );
        }
        return (BookmarkEntry)o;
    }

    /**
     * Tells whether the url belongs to one of sidebarDomains. An entry with ':' must be a prefix
     * of the normalised url; other entries match the host itself or any subdomain, so
     * "m.portal.example" matches "portal.example" and "xportal.example" does not.
     */
    public final static boolean isTrustedHost( String url )
    {
        if( StringUtil.isEmpty( url ) )
        {
            return false;
        }

        int n = sidebarDomains.length;
        url = StringUtil.normalizeUrl( url );
        String host = StringUtil.getHost( url );
        for( int i = 0; i < n; i++ )
        {
            if( sidebarDomains[i].indexOf( ':' ) != -1 ? url.startsWith( sidebarDomains[i] ) :
                host.equals( sidebarDomains[i] ) || host.endsWith( "." + sidebarDomains[i] ) )
            {
                return true;
            }
        }
        return false;
    }

    public static void openPage( Board board, String url )
    {
        addLinkRow( board, null, null, url, 1 );
    }

    /**
     * Adds a link row (record type 62) that is one font height plus 7 pixels high. Its data
     * {current element, next child number, key, 62, title, url} ties it to its parent. The style
     * before the row and the padding style after it are applied in that order, then a block is
     * opened in the given mode.
     */
    public static void addLinkRow( Board board, String title, String url, String key, int mode )
    {
        int height = StringUtil.fontHeight( board.font ) + 7;
        CssStyle style = new CssStyle();
        style.set( 42, 100000, (byte)1 );
        style.set( 60, 115, (byte)16 );
        board.applyStyle( style );

        Object[] data = new Object[] { board.current, new Integer( board.current.childCount + 1 ),
                            key, new Byte( (byte)62 ),
                            title, url };
        PageStack.buildRecord( board, 62, 100, height, data );
        CssStyle nonpadding = new CssStyle();
        nonpadding.set( 41, 2000, (byte)9 );
        board.applyStyle( nonpadding );
        board.beginBlock( 1, mode );
    }

    /**
     * Draws one of the built-in page parts named by value, compared in lower case except for
     * "my_navi", which must match exactly.
     */
    public static void renderSpecialPage( Board board, String value )
    {
        if( value == null )
        {
            return;
        }
        String key = value.toLowerCase();

        if( "logo_pic".equals( key ) )
        {
            board.newLine();
            Image im = StringUtil.loadImage( "29" );
            board.addImage( StringUtil.toBytes( "ext:li:29" ), null, null, im.getWidth(),
                            im.getHeight(), 3 );
            board.newLine(); // end the current line.
            return;
        }
        if( "favor_admin".equals( key ) )
        {
            Bookmarks bookmarks = new Bookmarks(
                            AppMidlet.getInstance(), null, 4 );
            bookmarks.attachAdmin( board );
            board.setBookmarks( bookmarks );
            return;
        }
        if( "traffic_stat".equals( key ) )
        {
            // The traffic summary is drawn only on boards that are not compact; it shows the total
            // in stats[0].
            if( !board.isCompact() )
            {
                int fontHeight = StringUtil.fontHeight( board.font );
                CssStyle old = new CssStyle();
                old.set( 0, 13094650, (byte)17 );
                board.applyStyle( old );
                board.openRow();
                board.beginBox( 0, 0, board.textWidth, fontHeight );
                board.append( Resources.getString( 57 ) );
                board.endBox( 0, 0, board.textWidth, fontHeight );
                board.closeElement();
                board.openRow();
                board.beginBox( 0, 0, board.textWidth, fontHeight );
                board.append( "\u00bb" );
                board.append( StringUtil.formatBytes( stats[0] ) );
                board.endBox( 0, 0, board.textWidth, fontHeight );
                board.closeElement();
                board.newLine();
                return;
            }
        }
        else
        {
            if( "ver_info".equals( key ) )
            {
                String s = "JAVA";
                board.newLine();
                StringBuffer sb = new StringBuffer();
                sb.append( AppMidlet.productName ).append( " V" ).append( AppMidlet.kernelVersion ).append( " " ).append( s );
                sb.append( " pf" ).append( AppMidlet.platform ).append( " (" ).append( AppMidlet.languageText );
                sb.append( ") " ).append( AppMidlet.versionCode );
                sb.append( " (Build" ).append( "12122410" ).append( ")" );
                // The version line ends with the suffix that buildTag adds.
                board.append( buildTag( sb.toString() ) );
                board.newLine();
                return;
            }
            if( "shortcut_info".equals( key ) )
            {
                // Qwerty devices list letter shortcuts; other devices list the number-pad keys.
                if( Platform.isQwerty() )
                {
                    board.newLine();
                    addLabelRow( board, "Y", Resources.getString( 346 ) );
                    board.newLine();
                    addLabelRow( board, "I", Resources.getString( 356 ) );
                    board.newLine();
                    addLabelRow( board, "J", Resources.getString( 355 ) );
                    board.newLine();
                    addLabelRow( board, "V", Resources.getString( 350 ) );
                    board.newLine();
                    addLabelRow( board, "N", Resources.getString( 352 ) );
                    board.newLine();
                    addLabelRow( board, "R", Resources.getString( 344 ) );
                    board.newLine();
                    addLabelRow( board, "U", Resources.getString( 353 ) );
                    board.newLine();
                    addLabelRow( board, "M", Resources.getString( 343 ) );
                    board.newLine();
                    addLabelRow( board, "BACKSPACE", Resources.getString( 359 ) );
                    board.newLine();
                    addLabelRow( board, "SPACE", Resources.getString( 349 ) );
                    board.newLine();
                    addLabelRow( board, "T", Resources.getString( 345 ) );
                    board.newLine();
                    addLabelRow( board, "B", Resources.getString( 351 ) );
                    board.newLine();
                    addLabelRow( board, "F", Resources.getString( 347 ) );
                    board.newLine();
                    addLabelRow( board, "H", Resources.getString( 349 ) );
                    board.newLine();
                    addLabelRow( board, "G", Resources.getString( 348 ) );
                    board.newLine();
                    return;
                }
                board.newLine();
                addLabelRow( board, "0", Resources.getString( 343 ) );
                board.newLine();
                addLabelRow( board, "1", Resources.getString( 344 ) );
                board.newLine();
                addLabelRow( board, "2", Resources.getString( 345 ) );
                board.newLine();
                addLabelRow( board, "3", Resources.getString( 346 ) );
                board.newLine();
                addLabelRow( board, "4", Resources.getString( 347 ) );
                board.newLine();
                addLabelRow( board, "5", Resources.getString( 348 ) );
                board.newLine();
                addLabelRow( board, "6", Resources.getString( 349 ) );
                board.newLine();
                addLabelRow( board, "7", Resources.getString( 350 ) );
                board.newLine();
                addLabelRow( board, "8", Resources.getString( 351 ) );
                board.newLine();
                addLabelRow( board, "9", Resources.getString( 352 ) );
                board.newLine();
                addLabelRow( board, "*", Resources.getString( 353 ) );
                board.newLine();
                addLabelRow( board, "#", Resources.getString( 448 ) );
                board.newLine();
                return;
            }
            if( "my_navi".equals( value ) )
            {
                NavigationBar.getInstance().drawGrid( board );
            }
        }
    }

    /**
     * Appends "[key] label", drawing the brackets in one color and the key in another.
     */
    private static void addLabelRow( Board board, String key, String label )
    {
        CssStyle fontRed = new CssStyle();
        CssStyle fontBlue = new CssStyle();

        fontRed.set( 4, 11514279, (byte)17 );
        fontBlue.set( 4, 2854095, (byte)17 );
        board.applyStyle( fontRed );
        board.append( "[" );
        board.applyStyle( fontBlue );
        board.append( key );
        board.applyStyle( fontRed );
        board.append( "]" );
        board.space();
        board.append( label );
    }

    /**
     * Draws the visit history newest first, alternating two row colors. Names are cut to the text
     * width minus two '>' widths, and each links to "ext:e:" (type 0) or "ext:a:" followed by the
     * entry value. board must not be null, since it is used before the check.
     */
    public static void renderHistory( Board board )
    {
        board.beginPage();
        board.openDiv();
        board.newLine();

        Vector history = AppConfig.historyList;
        if( board != null && history != null )
        {
            CssStyle sub = null;
            int size = history.size();
            int barWidth = StringUtil.charWidth( board.font, '>' );
            int maxWidth = board.textWidth - ( barWidth << 1 );
            String cut = null;
            int row = 0;
            for( int i = size - 1; i >= 0; --i, ++row )
            {
                BookmarkEntry entry = (BookmarkEntry)history.elementAt( i );
                sub = new CssStyle();
                sub.set( 0,
                                ( row % 2 == 0 ? AppConfig.colors[309]
                                                : AppConfig.colors[308] ),
                                (byte)17 );
                sub.set( 38, 3000, (byte)9 );
                sub.set( 40, 3000, (byte)9 );
                board.applyStyle( sub );
                board.openRow();
                cut = StringUtil.truncate( entry.name, maxWidth, board.font, "..." );
                board.append( ">" );
                board.beginLink( StringUtil.join( entry.type == 0 ? "ext:e:" : "ext:a:",
                                entry.value ), null );
                board.append( cut );
                board.endLink();
                board.closeElement();
            }
        }
        board.newLine();
        // Below the visits, as the traffic page ends with its clear link: ext:clear_history opens
        // Clear private data.
        board.beginLink( "ext:clear_history", null );
        board.append( Resources.getString( 136 ) );
        board.endLink();
        board.newLine();
        board.closeElement();
        board.endPage();
    }

    /**
     * Draws the upload and sync links only for the "favoinfo" part, whatever its case.
     */
    public static void renderFavoInfo( Board board, String value )
    {
        if( !value.toLowerCase().equals( "favoinfo" ) )
        {
            return;
        }
        board.beginLink( "ext:upload_favo", null );
        board.append( Resources.getString( 89 ) );
        board.endLink();
        board.newLine();
        board.beginLink( "u:bsd", null );
        board.append( Resources.getString( 90 ) );
        board.endLink();
        board.newLine();
    }

    /**
     * Renders the first cached record for value into the board. Flag 7 is set while this runs and
     * cleared afterwards; the midlet's cache is loaded first.
     */
    public final void loadRecordInto( Board board, String value, AppMidlet midlet )
    {
        board.setFlag( 7 );
        midlet.loadCache();
        BookmarkEntry m = buildScreenFields(); // construct the main record firstly

        Vector arrayEntries = StyleSheet.query( midlet.getCacheTable(), value, m, midlet );
        BookmarkEntry record = null;
        if( arrayEntries != null && arrayEntries.size() > 0 )
        {
            record = (BookmarkEntry)arrayEntries.elementAt( 0 );
        }
        if( record != null )
        {
            renderRecordPage( board, record );
            StringUtil.freeRecord( record );
        }
        board.clearFlag( 7 );
    }

    /**
     * Adds a size row (record type 59) as wide as the longer screen side and one font height plus
     * 6 pixels high, carrying the real width and height.
     */
    public static void addSizeRow( Board board, int realW, int realH )
    {
        int maxSide = Math.max( AppMidlet.getInstance().getHeight(),
                        AppMidlet.getInstance().getWidth() );
        PageStack.buildRecord( board, 59, maxSide, StringUtil.fontHeight( board.font ) + 6,
                        new Object[] { new Integer( realW ), new Integer( realH ) } );
    }

    /**
     * Adds one line of text per bit set in features (1, 2, 4, 8, 16, 32), in that order; features
     * 5 gives the lines for 1 and 4. Only the bit-1 line is styled, and the bit-32 line ends
     * without a new line.
     */
    public static void renderFeatures( Board board, int features )
    {
        if( StringUtil.hasFlag( features, 1 ) )
        {
            board.newLine();
            CssStyle cs = new CssStyle();
            cs.set( 10, 71, (byte)16 );
            board.applyStyle( cs );
            board.append( StringUtil.join( " ", Resources.getString( 112 ) ) );
            board.newLine();
        }
        if( StringUtil.hasFlag( features, 2 ) )
        {
            board.append( StringUtil.join( " ", Resources.getString( 105 ), Resources.getString( 109 ) ) );
            board.newLine();
        }
        if( StringUtil.hasFlag( features, 4 ) )
        {
            board.append( StringUtil.join( " ", Resources.getString( 106 ), Resources.getString( 110 ) ) );
            board.newLine();
        }
        if( StringUtil.hasFlag( features, 8 ) )
        {
            board.append( StringUtil.join( " ", Resources.getString( 107 ), Resources.getString( 111 ) ) );
            board.newLine();
        }
        if( StringUtil.hasFlag( features, 16 ) )
        {
            board.append( StringUtil.join( " ", Resources.getString( 114 ) ) );
            board.newLine();
        }
        if( StringUtil.hasFlag( features, 32 ) )
        {
            board.append( StringUtil.join( " ", Resources.getString( 107 ), Resources.getString( 115 ) ) );
        }
    }

    /**
     * Anchors the alignment at the last child of the current element. "normol", "top", "center"
     * and "bottom" give 0 to 3, and other values leave the alignment unchanged but still move the
     * anchor.
     */
    public static void setAlignment( Board board, String valString )
    {
        board.alignAnchor = board.current;
        board.alignIndex = board.current.childCount - 1;
        if( "normol".equals( valString ) )
        {
            board.alignment = 0;
        }
        else if( "top".equals( valString ) )
        {
            board.alignment = 1;
        }
        else if( "center".equals( valString ) )
        {
            board.alignment = 2;
        }
        else if( "bottom".equals( valString ) )
        {
            board.alignment = 3;
        }
    }

    /**
     * Builds a record of client and device fields, the two item sizes, the first image extension,
     * and the recent urls as a chain behind a blank head entry.
     */
    public static BookmarkEntry buildUrlHistoryRecord()
    {
        BookmarkEntry root = new BookmarkEntry();
        NavigationBar history = NavigationBar.getInstance();
        BookmarkEntry w = buildFixedFields( (byte)1 );
        BookmarkEntry x = buildDeviceFields( (byte)1 );
        BookmarkEntry a = newField( 3, (byte)1, (byte)1, new Integer( history.itemSize[0] ) );
        BookmarkEntry b = newField( 4, (byte)1, (byte)1, new Integer( history.itemSize[1] ) );
        BookmarkEntry c = newField( 5, (byte)1, (byte)12, NavigationBar.imageExtensions[0] );
        Vector entries = history.recentUrls;
        BookmarkEntry list = new BookmarkEntry();
        appendEnumerated( entries.elements(), list );
        root.type = 14;
        root.data = new Object[] { w, x, a, b, c, list };
        return root;
    }

    /**
     * Replaces a pending message of the same kind, or appends it.
     */
    private void mergePendingOp( Object[] op )
    {
        // Messages with the same kind byte replace each other in place, so the newest message of a
        // kind keeps the queue position of the first.
        for( int i = 0; i < pendingOps.size(); ++i )
        {
            if( ( (Byte)( (Object[])pendingOps.elementAt( i ) )[1] ).byteValue() == ( (Byte)op[1] ).byteValue() )
            {
                pendingOps.setElementAt( op, i );
                return;
            }
        }
        pendingOps.addElement( op );
    }

    /**
     * Determines whether a notification to be shown is available.
     */
    public final boolean hasPending()
    {
        if( pendingOps != null && pendingOps.size() > 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Shows the oldest pending message on its own page with two soft keys. With top set and a tab
     * already at depth 3, it reuses that stack; otherwise it opens a new depth-3 form. The message
     * record is freed afterwards.
     */
    public final void popPending( boolean top )
    {
        if( !hasPending() )
        {
            return;
        }

        Board board;
        BookmarkEntry entry = null;
        try
        {
            String title, url;
            Object[] currentOp = null;
            if( hasPending() )
            {
                currentOp = (Object[])pendingOps.elementAt( 0 );
                pendingOps.removeElementAt( 0 );
            }

            // The pending icon goes away as soon as the queue is empty, before the message is
            // shown.
            if( !hasPending() )
            {
                app.clearPendingIcon();
            }
            entry = (BookmarkEntry)currentOp[0];
            title = (String)currentOp[4];
            url = (String)currentOp[2];
            boolean currentHasMore = false;
            Command2 rightCommand = null, leftCommand = null;
            // A message with its own right label gets command -53 with its data. Otherwise the
            // right key reads "next" (-55) while others remain, and "close" (-54) for the last.
            if( StringUtil.isNotEmpty( title ) )
            {
                rightCommand = new Command2(
                    title, (short)-53,
                    (String)currentOp[5] );
            }
            else
            {
                currentHasMore = hasPending();
                rightCommand = new Command2( Resources.getString( currentHasMore ? 473 : 339 ), currentHasMore ?
                                    (short)-55 : (short)-54 );
            }
            // A message url becomes the left key (-52) with its data; without one the left key
            // closes (-54), but only when others remain.
            if( StringUtil.isNotEmpty( url ) )
            {
                leftCommand = new Command2( url,
                                (short)-52, (String)currentOp[3] );
            }
            else if( currentHasMore )
            {
                leftCommand = new Command2(
                    Resources.getString( 339 ), (short)-54 );
            }
            AppMidlet midlet = AppMidlet.getInstance();
            board = Board.create( 2, 4 );
            board.setBorderMode( 2 );
            renderRecordPage( board, entry );

            PageStack stack = midlet.currentTab();
            if( top && stack.depth == 3 )
            {
                stack.removeAllPages();
                board.commands.leftCommand = leftCommand;
                board.commands.rightCommand = rightCommand;
                stack.pushPage( board );
            }
            else
            {
                stack = new PageStack( midlet,
                    (byte)3, app.optionsKeyCommand, null );
                board.commands.leftCommand = leftCommand;
                board.commands.rightCommand = rightCommand;
                stack.pushPage( board );
                app.showForm( stack, null, null );
                stack.depth = 3;
            }
            midlet.refreshScreen();
        }
        catch( Exception e )
        {}
        finally
        {
            StringUtil.freeRecord( entry );
        }
    }

    /**
     * Queues the messages of bc_msg as pending operations and alerts the user when any are
     * pending. Broadcast mode 0 turns this off. The finally block drops the entry's data, so the
     * same messages are not queued twice.
     */
    private void processBcMessages()
    {
        BookmarkEntry t = (BookmarkEntry)cacheTable.get( "bc_msg" );
        if( AppConfig.broadcastMode == 0
            || t == null )
        {
            return;
        }

        try
        {
            BookmarkEntry m = new BookmarkEntry();
            // Field 1 of each message uses the page-record layout, so renderRecordPage can draw it
            // later.
            BookmarkEntry iter = newField( 1, (byte)2, (byte)14, buildScreenFields().data );
            BookmarkEntry type = newField( 2, (byte)2, (byte)1, null );
            BookmarkEntry appId = newField( 3, (byte)1, (byte)12, null );
            BookmarkEntry from = newField( 4, (byte)1, (byte)12, null );
            BookmarkEntry title = newField( 5, (byte)1, (byte)12, null );
            BookmarkEntry url = newField( 6, (byte)1, (byte)12, null );

            BookmarkEntry q = newField( 1, (byte)3, (byte)14, new Object[]{ iter, type, appId, from, title, url } );
            m.type = 14;
            m.data = new Object[] { q };

            Vector v = StyleSheet.query( cacheTable, "bc_msg", m );
            if( v == null || v.size() == 0 )
            {
                return;
            }

            if( pendingOps == null )
            {
                pendingOps = new Vector();
            }
            BookmarkEntry first = (BookmarkEntry)v.elementAt( 0 );
            v.removeAllElements();

            Object[] arr = null;
            BookmarkEntry p = StyleSheet.getField( first, 0 );
            while( p != null )
            {
                arr = new Object[6];
                arr[0] = StyleSheet.getField( p, 0 );
                q = StyleSheet.getField( p, 1 );
                // The kind field is required; a message without it throws, and the rest of the
                // list is left unread.
                arr[1] = new Byte( ( (Integer)q.data ).byteValue() );
                q = StyleSheet.getField( p, 2 );
                arr[2] = q == null ? null : (String)q.data;
                q = StyleSheet.getField( p, 3 );
                arr[3] = q == null ? null : (String)q.data;
                q = StyleSheet.getField( p, 4 );
                arr[4] = q == null ? null : (String)q.data;
                q = StyleSheet.getField( p, 5 );
                arr[5] = q == null ? null : (String)q.data;
                mergePendingOp( arr );
                p = p.next;
            }
            // Messages still queued from before also trigger the alert.
            if( hasPending() )
            {
                AppMidlet.getInstance().display.vibrate( 1000 );
                try
                {
                    AlertType.INFO.playSound( AppMidlet.getInstance().display );
                }
                catch( Exception e )
                {
                }
                AppMidlet.getInstance().showMessage( Resources.getString( 474 ) );
                AppMidlet.getInstance().wakeUp();
                AppMidlet.getInstance().invalidate( 64 );
            }
        }
        catch( Exception e ) {}
        finally
        {
            t.data = null;
        }
    }

    /**
     * A message may appear only when the app is neither paused nor busy, the current tab is at
     * depth 0, broadcast mode is 1 and something is queued.
     */
    public final boolean canShowPending()
    {
        AppMidlet midlet = AppMidlet.getInstance();
        PageStack stack = midlet.currentTab();
        if( AppMidlet.isPaused() || midlet.isBusy() )
        {
            return false;
        }
        else if( stack.depth == 0
            && AppConfig.broadcastMode == 1
            && hasPending() )
        {
            return true;
        }
        return false;
    }

    public final void showPendingIfReady()
    {
        if( canShowPending() )
        {
            this.popPending( false );
        }
    }

    /**
     * Gives the url of the chosen search engine, or null.
     */
    public final String getCurrentText()
    {
        Object[] arr = findSelected();
        if( arr == null || arr.length <= 1 )
        {
            return null;
        }
        return (String)arr[1];
    }

    /**
     * Gives the image of the chosen search engine, or null.
     */
    public final Image getCurrentImage()
    {
        Object[] arr = findSelected();
        if( arr == null || arr[2] == null )
        {
            return null;
        }
        return (Image)arr[2];
    }

    /**
     * Finds the search item whose tag equals selectedItem; null when nothing is selected or there
     * are no items.
     */
    private final Object[] findSelected()
    {
        Object[] o = null;
        if( !StringUtil.isNotEmpty( selectedItem ) ||
            searchItems == null || searchItems.size() <= 0 )
        {
            return null;
        }
        for( int i = 0; i < searchItems.size(); ++i )
        {
            o = (Object[])searchItems.elementAt( i );
            if( selectedItem.equals( o[0] ) )
            {
                return o;
            }
        }
        return null;
    }

    /**
     * Selects by position: -1 gives 0, and other values wrap, so 4 with three items gives 1. Other
     * negative indexes are not expected.
     */
    public final void selectIndex( int index )
    {
        if( searchItems == null || searchItems.size() <= 0 )
        {
            return;
        }
        if( index == -1 )
        {
            index = 0;
        }
        else
        {
            index %= searchItems.size();
        }
        Object[] o = (Object[])searchItems.elementAt( index );
        selectedItem = (String)o[0];
    }

    /**
     * Builds the parameter table once per run: the lookup markers, the 16 reserved parameters, and
     * then the stored custom ones from loadTables. Synchronized, so concurrent callers see a
     * finished table.
     */
    public final static synchronized void initTables()
    {
        if( trustedSuffixes == null )
        {
            trustedSuffixes = new String[]{ ".portal.example", ".home.example", ".nav.example" };
            deviceHosts = new String[]{};
            wildcard = "*";
            uidKey = "$UC";
            deviceKey = "$CD";
            paramKeys = new String[]{ wildcard };

            final String ORDERS =
                "dn~fr~pf~bi~ve~ss~cp~li~mi~ch~la~bt~bm~pr~pv~nt~";
            paramOrder = ORDERS;
            keyIndex = new StringBuffer( 32 );
            paramValues = new Vector( 12 );

            xorKey = new int[]{ 0, 0, 0, 0 }; // XOR key placeholder

            fillDefaultKeys();
            loadTables();
        }
    }

    /**
     * Stores the 16 reserved parameters with current client values. Those stored with paramKeys
     * match any host; those stored with null match only trusted suffixes. Called again by
     * lookupValue, so values such as the network type stay current.
     */
    private final static void fillDefaultKeys()
    {
        final byte RESERVED = 16; // The number of system parameters.
        storeKey( "dn", StringUtil.nullToEmpty( AppMidlet.deviceNumber ), paramKeys );
        storeKey( "fr", AppMidlet.fromCode, paramKeys );
        storeKey( "pf", AppMidlet.platform, paramKeys );
        storeKey( "bi", AppMidlet.businessId, null );
        storeKey( "ve", AppMidlet.kernelVersion, paramKeys );
        storeKey( "ss", StringUtil.join( Integer.toString( AppMidlet.getInstance().getWidth() ), "x", Integer.toString( AppMidlet.getInstance().getHeight() ) ), paramKeys );
        storeKey( "cp", extraInfo, null );
        storeKey( "li", null, null );
        storeKey( "mi", AppMidlet.deviceModel, paramKeys );
        storeKey( "ch", AppMidlet.channel, null );
        storeKey( "nt", AppConfig.getNetType(), paramKeys );
        storeKey( "la", AppMidlet.languageText, paramKeys );
        storeKey( "bt", AppMidlet.brandCode, null );
        storeKey( "bm", AppMidlet.browserMode, null );
        storeKey( "pr", AppMidlet.productName, paramKeys );
        storeKey( "pv", AppMidlet.productVersion, null );
        reservedSlots = RESERVED;
    }

    /**
     * Takes an encoded license string from a page. The decoded bytes are XORed cyclically with
     * xorKey. The result is accepted only for a domain under trustedSuffixes, when it has four ';'
     * parts "code=..;val=..;chk=..;doms=..". chk must equal the hash chained over name, domain and
     * "uc_param_str".
     */
    public static void applyLicenseParam( String value, String domain )
    {
        if( StringUtil.isEmpty( value ) )
        {
            return;
        }
        byte[] data = StringUtil.decode( value.toCharArray() );
        for( int i = 0; i < data.length; ++i )
        {
            // & binds tighter than ^, so the byte's low eight bits are XORed with xorKey[i % 4].
            data[i] = (byte)( 0xFF & data[i] ^ xorKey[i % 4] );
        }
        String str = StringUtil.fromBytes( data );
        String[] parts;
        if( matchesRule( domain, trustedSuffixes, 0 ) && ( parts = StringUtil.split( str, ";" ) ).length == 4 )
        {
            String code = parts[0];
            String val = parts[1];
            String chk = parts[2];
            String doms = parts[3];
            if( !code.startsWith( "code=" ) || !val.startsWith( "val=" ) || !chk.startsWith( "chk=" ) || !doms.startsWith( "doms=" ) )
            {
                return;
            }
            String[] domains = StringUtil.split( doms.substring( "doms=".length() ), "," );
            if( domains.length == 0 )
            {
                // An empty domain list stores the value without rules, so only trusted suffixes
                // match it.
                domains = null;
            }
            String name = code.substring( "code=".length() );
            String param = val.substring( "val=".length() );
            int check = StringUtil.hash( "uc_param_str", StringUtil.hash( domain, StringUtil.hash( name, 0 ) ) );
            if( StringUtil.parseInt( chk.substring( "chk=".length() ) ) == check )
            {
                putKey( name, param, domains );
            }
        }
    }

    /**
     * Stores each {name, value, comma-separated domains} of cp_set_param as a custom parameter.
     * The entry's data is dropped afterwards, so it is applied once, and the table is saved when
     * anything changed.
     */
    private static void applyCpParams( Hashtable ordered )
    {
        BookmarkEntry root = (BookmarkEntry)ordered.get( "cp_set_param" );
        if( root == null )
        {
            return;
        }
        boolean changed = false;
        try
        {
            BookmarkEntry m_name = newField( 1, (byte)2, (byte)12, null );
            BookmarkEntry m_param = newField( 2, (byte)2, (byte)12, null );
            BookmarkEntry m_domain = newField( 3, (byte)1, (byte)12, null );
            BookmarkEntry mme = newField( 1, (byte)3, (byte)14,
                            new Object[]{ m_name, m_param, m_domain } );
            BookmarkEntry m = new BookmarkEntry();
            m.type = 14;
            m.data = new Object[]{ mme };
            Vector result = StyleSheet.query( ordered, "cp_set_param", m );
            m = null;
            if( result != null && result.size() > 0 )
            {
                m = (BookmarkEntry)result.elementAt( 0 );
            }
            if( m == null )
            {
                return;
            }
            // Custom names are checked against the reserved ones and stored after them, so the
            // table must exist first.
            initTables(); // ensures that "fillDefaultKeys" has been done

            mme = StyleSheet.getField( m, 0 );
            while( mme != null )
            {
                putKey(
                    (String)StyleSheet.getField( mme, 0 ).data,
                    (String)StyleSheet.getField( mme, 1 ).data,
                    StringUtil.split( (String)StyleSheet.getField( mme, 2 ).data, "," ) );
                changed = true;
                mme = mme.next;
            }
            StringUtil.freeRecord( m );
            root.data = null;
        }
        catch( Exception e ) {}
        finally
        {
            if( changed )
            {
                saveTables();
            }
        }
    }

    /**
     * Shares the current page through the shareUrl form: type, url, text, an empty content and the
     * picture url. appId 0 and 1 select the two service names, and any other id sends no type. The
     * page's share url and text are used, or its url and title when there is no share url.
     */
    public static void shareTo( int appId )
    {
        AppMidlet midlet = AppMidlet.getInstance();
        PageStack stack = midlet.currentTab();
        Board currentBoard = stack.getCurrentPage();
        if( currentBoard == null )
        {
            return;
        }

        String url = currentBoard.getShareUrl();
        String text = currentBoard.getShareText();
        if( StringUtil.isEmpty( url ) )
        {
            url = currentBoard.url;
            text = currentBoard.getTitle();
        }
        url = url == null ? "" : url;
        text = text == null ? "" : text;
        String imgUrl = currentBoard.getImageUrl();

        String charset = "UTF-8";
        String[] paramNames = { "type", "url", "text", "content", "picture" };
        String applications = null;
        if( appId == 0 )
        {
            applications = "facebook";
        }
        else if( appId == 1 )
        {
            applications = "twitter";
        }
        String[] paramValues = new String[]{
            applications, url, text, "", imgUrl };
        Object[] translated =
            PageFactory.buildForm( shareUrl, 1, charset, null, 0, 0,
                paramNames, paramValues, null, null, currentBoard.url );

        Board board = PageFactory.createPage( 1 );
        board.setSourceType( 1 );

        midlet.startRequest( translated, PageFactory.createLoader( stack, currentBoard, 0, board ) );
    }

    /**
     * Only two-letter names outside the reserved set are stored: "zz" is stored, "dn" is ignored.
     */
    private static void putKey( String name, String value, String[] domains )
    {
        if( name == null || name.length() != 2 )
        {
            return;
        }
        if( indexOfIn( name, paramOrder ) == -1 )
        {
            storeKey( name, value, domains ); // does not override protected values.
        }
    }

    /**
     * Stores {value, domains...} under name. A new name is appended to both paramValues and
     * keyIndex, so slot and name position stay equal; an existing name is replaced in its slot.
     */
    private static void storeKey( String name, String value, String[] domains )
    {
        String[] arr = new String[ domains == null ? 1 : domains.length + 1 ];
        arr[0] = value;
        if( domains != null )
        {
            System.arraycopy( domains, 0, arr, 1, domains.length );
        }

        int index = indexOfKey( name );
        if( index == -1 )
        {
            paramValues.addElement( arr );
            keyIndex.append( name );
            keyIndex.append( '~' );
            return;
        }
        paramValues.setElementAt( arr, index );
    }

    private static int indexOfKey( String name )
    {
        return indexOfIn( name, keyIndex.toString() );
    }

    /**
     * Every name takes three characters ("xx~"), so a real match starts at a multiple of 3, and
     * the slot is that offset divided by 3: "fr" in "dn~fr~" is at 3, slot 1. An offset that is
     * not a multiple of 3 gives -1; a miss gives -1 as well, because -1 % 3 is -1.
     */
    private static int indexOfIn( String name, String space )
    {
        int index = space.indexOf( name + '~' );
        if( index % 3 != 0 )
        {
            return -1;
        }
        return index / 3;
    }

    /**
     * Gives a parameter's value if one of its rules matches host, otherwise null. A reserved name
     * triggers fillDefaultKeys, but the value given back is the one read before that refresh; the
     * new values serve the next lookup.
     */
    private static String lookupValue( String name, String host )
    {
        if( paramValues == null || paramValues.isEmpty() ||
            StringUtil.isEmpty( name ) || name.length() != 2 ||
            StringUtil.isEmpty( host ) )
        {
            return null;
        }
        String name_bck = name;
        int index = indexOfKey( name );
        if( index == -1 || index >= paramValues.size() )
        {
            return null;
        }
        String[] arr = (String[])paramValues.elementAt( index );
        if( arr == null || arr.length == 0 )
        {
            return null;
        }
        if( matchesRule( host, arr, 1 ) )
        {
            if( indexOfIn( name_bck, paramOrder ) != -1 )
            {
                fillDefaultKeys();
            }
            return arr[0];
        }
        return null;
    }

    /**
     * Tells whether host matches rules[off..]. An array of length 1 (value only) matches only
     * hosts under trustedSuffixes. wildcard matches every host, uidKey trusted suffixes and
     * deviceKey deviceHosts. Any other rule must be a suffix that starts at a label boundary:
     * "a.example" matches "m.a.example" but not "xa.example".
     */
    private static boolean matchesRule( String host, String[] rules, int off )
    {
        if( rules == null || rules.length == 0 )
        {
            return false;
        }
        if( rules.length == 1 &&
            matchesRule( host, trustedSuffixes, 0 ) )
        {
            return true;
        }

        String data = null;
        final int size = rules.length;
        for( int i = off; i < size; ++i )
        {
            data = rules[i];
            if( StringUtil.isEmpty( data ) )
            {
                continue;
            }
            if( data.equals( wildcard ) )
            {
                return true;
            }
            if( data.equals( uidKey ) &&
                matchesRule( host, trustedSuffixes, 0 ) )
            {
                return true;
            }
            if( data.equals( deviceKey ) &&
                matchesRule( host, deviceHosts, 0 ) )
            {
                return true;
            }
            if( host.endsWith( data ) && ( data.charAt( 0 ) == '.' || host.length() == data.length() ||
                host.charAt( host.length() - data.length() - 1 ) == '.' ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes from the query the parameters named in the value of uc_param_str, keeping the marker
     * itself. "p?uc_param_str=dnfr&dn=1&x=2&fr=3" gives "p?uc_param_str=dnfr&x=2". Without the
     * marker mark is -1, every '?' index exceeds it, and the key is returned unchanged; a marker
     * before the '?' has the same result.
     */
    public final static String stripRefParam( String key )
    {
        if( StringUtil.isEmpty( key ) )
        {
            return key;
        }

        final String refmk = "uc_param_str=";
        final int mark = key.indexOf( refmk );
        int refmkEnd = key.indexOf( '&', mark );
        int index = key.indexOf( '?' );
        if( index == -1 || index > mark )
        {
            return key;
        }
        String[] arr = StringUtil.split( key.substring( index + 1 ), "&" );
        if( arr == null || arr.length == 0 )
        {
            return key;
        }
        String cparams = key.substring( mark + refmk.length(), refmkEnd == -1 ? key.length() : refmkEnd );
        final int len = cparams.length();
        final int alen = arr.length;
        String kc = null;
        // The marker value is read two characters at a time; a single leftover character is
        // ignored.
        for( int i = 0; i < cparams.length() && i + 2 <= len; i += 2 )
        {
            kc = StringUtil.join( cparams.substring( i, i + 2 ), "=" );
            for( int j = 0; j < alen; ++j )
            {
                if( StringUtil.isNotEmpty( arr[j] ) &&
                    arr[j].startsWith( kc ) )
                {
                    arr[j] = null;
                }
            }
        }
        final StringBuffer ret = new StringBuffer();
        ret.append( key.substring( 0, index + 1 ) );
        boolean changed = false;
        for( int i = 0; i < alen; ++i )
        {
            if( !StringUtil.isNotEmpty( arr[i] ) )
            {
                continue;
            }
            ret.append( arr[i] ).append( '&' );
            changed = true;
        }
        // Only the last '&' is dropped; when every pair was removed the result ends with the '?'.
        if( changed )
        {
            ret.deleteCharAt( ret.length() - 1 ); // The last '&'
        }
        return ret.toString();
    }

    /**
     * Fills in the values named by uc_param_str for the host of host. A name already in the query
     * ("?xx=" or "&xx=") gets its value replaced; any other name is appended as "&xx=value".
     * "p?uc_param_str=dn" with "dn" set to v gives "p?uc_param_str=dn&dn=v".
     */
    public final static String injectRefParam( String host, String key )
    {
        if( StringUtil.isEmpty( key ) )
        {
            return key;
        }
        final String refmk = "uc_param_str=";
        final int mark = key.indexOf( refmk );
        int index = key.indexOf( '?' );
        if( index == -1 || index > mark )
        {
            return key;
        }

        StringBuffer ret = new StringBuffer( key.length() );
        String paramval = null;
        String skey = null;
        String params = null;
        int plen = 0;
        boolean hasVal = false;
        host = StringUtil.getHost( host );
        int len = key.length();
        ret.append( key );
        initTables(); // ensures that "fillDefaultKeys" has been done
        for( int i = mark + refmk.length(); i < len && i + 2 <= len; i += 2 )
        {
            skey = key.substring( i, i + 2 );
            // A pair that reaches the end of the marker value ends the scan.
            if( skey.indexOf( '&' ) != -1 )
            {
                break;
            }

            paramval = StringUtil.urlEncode( lookupValue( skey, host ) );
            // Names without a value for this host are left out.
            if( StringUtil.isEmpty( paramval ) )
            {
                continue;
            }
            final String orKey = StringUtil.join( skey, "=" );
            params = ret.toString();
            plen = params.length();
            hasVal = false;
            int j = 0;
            while( j < plen )
            {
                index = params.indexOf( "?" + orKey, j );
                if( index == -1 )
                {
                    index = params.indexOf( "&" + orKey, j );
                }
                if( index == -1 )
                {
                    break;
                }
                int end = params.indexOf( '&', index + 1 );
                if( end == -1 )
                {
                    end = params.length();
                }
                // The match covers the separator plus "xx=", four characters, so the value starts
                // at index + 4.
                ret.delete( index + 4, end );
                ret.insert( index + 4, paramval );
                hasVal = true;
                j = end;
            }
            if( !hasVal )
            {
                ret.append( '&' ).append( orKey ).append( paramval );
            }
        }
        return ret.toString();
    }

    /**
     * Deletes the stored custom parameters and rebuilds the table from defaults; with the record
     * gone, loadTables adds nothing.
     */
    public static synchronized void resetTables()
    {
        AppConfig.deleteRecord( AppConfig.recordNames[18] );
        trustedSuffixes = null;
        deviceHosts = null;
        wildcard = null;
        uidKey = null;
        deviceKey = null;
        paramKeys = null;
        paramOrder = null;
        keyIndex = null;
        xorKey = null;
        if( paramValues != null )
        {
            paramValues.removeAllElements();
            paramValues = null;
        }
        initTables();
    }

    /**
     * Appends the stored custom parameters after the reserved ones: a UTF name string in keyIndex
     * form, a short count, then per parameter a byte length and that many UTF strings. A read
     * failure keeps what was read before it.
     */
    private static synchronized void loadTables()
    {
        byte[] arr = AppConfig.readRecord( AppConfig.recordNames[18] );
        if( arr == null )
        {
            return;
        }

        try
        {
            StringUtil.decodeBytes( arr );
        }
        catch( Exception e ) {}
        ByteArrayInputStream bi = new ByteArrayInputStream( arr, 0, arr.length );
        DataInputStream di = new DataInputStream( bi );
        try
        {
            keyIndex.append( di.readUTF() );
            short paramLen = di.readShort();
            String[] arry = null;
            byte length = 0;
            for( int i = 0; i < paramLen; ++i )
            {
                length = di.readByte();
                arry = new String[length];
                for( int j = 0; j < length; ++j )
                {
                    arry[j] = di.readUTF();
                }
                paramValues.addElement( arry );
            }
        }
        catch( Exception e ) {}
        finally
        {
            StringUtil.close( (InputStream)di );
            StringUtil.close( bi );
        }
    }

    /**
     * Stores only the custom part: the keyIndex text after the 48 characters of the 16 reserved
     * names, the number of slots after reservedSlots, and those slots. With one custom name "zz"
     * and 17 slots it writes "zz~", 1, then that slot.
     */
    public static synchronized void saveTables()
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream( 200 );
        DataOutputStream dos = new DataOutputStream( bo );
        try
        {
            int offset = paramOrder.length();
            dos.writeUTF( keyIndex.toString().substring( offset ) );

            int paramLen = paramValues.size();
            byte[] arr = null;
            dos.writeShort( paramLen - reservedSlots );
            String[] params = null;
            for( int i = reservedSlots; i < paramLen; ++i ) // skips the reserved values.
            {
                params = (String[])paramValues.elementAt( i );
                if( params == null )
                {
                    // A null slot is written with length 0; loadTables reads it back as an empty
                    // array.
                    dos.writeByte( 0 );
                    continue;
                }
                dos.writeByte( params.length );
                for( int j = 0; j < params.length; ++j )
                {
                    dos.writeUTF( StringUtil.nullToEmpty( params[j] ) );
                }
            }
            arr = bo.toByteArray();
            arr = StringUtil.encodeBytes( arr );
            AppConfig.writeRecord( AppConfig.recordNames[18], arr );
        }
        catch( Exception e ) {}
        finally
        {
            StringUtil.close( dos );
            StringUtil.close( bo );
        }
    }

    /**
     * Reads record 20: business id, channel, brand code and browser mode. The last three are
     * always restored. The stored business id is adopted only when neither it nor the current one
     * is "465", and that case gives true.
     */
    public static boolean readProfile()
    {
        boolean attrChanged = false;
        byte[] arr = AppConfig.readRecord( (byte)20 );
        if( arr == null )
        {
            return attrChanged;
        }
        ByteArrayInputStream bi =
                        new ByteArrayInputStream( arr );
        DataInputStream bs =
                        new DataInputStream( bi );
        try
        {
            String storedBusinessId = bs.readUTF();
            AppMidlet.channel = bs.readUTF();
            AppMidlet.brandCode = bs.readUTF();
            AppMidlet.browserMode = bs.readUTF();

            if( "465".equals( storedBusinessId ) == false &&
                "465".equals( AppMidlet.businessId ) == false )
            {
                AppMidlet.businessId = storedBusinessId;
                attrChanged = true;
            }
        }
        catch( Exception e ) {}
        finally
        {
            StringUtil.close( bi );
            StringUtil.close( bs );
        }
        return attrChanged;
    }

    /**
     * Writes the four profile strings to record 20, then appends the channel, brand and mode
     * strings three more times and writes the whole buffer to the record named recordNames[20].
     */
    public static void saveProfile()
    {
        ByteArrayOutputStream bo =
                        new ByteArrayOutputStream( 200 );
        DataOutputStream bs =
                        new DataOutputStream( bo );
        try
        {
            bs.writeUTF( AppMidlet.businessId );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.channel ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.brandCode ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.browserMode ) );
            AppConfig.writeRecord( (byte)20, bo.toByteArray() );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.channel ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.brandCode ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.browserMode ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.channel ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.brandCode ) );
            bs.writeUTF( StringUtil.nullToEmpty( AppMidlet.browserMode ) );
            AppConfig.writeRecord( AppConfig.recordNames[20], bo.toByteArray() );
        }
        catch( Exception e ) {}
        finally
        {
            StringUtil.close( bo );
            StringUtil.close( bs );
        }
    }

    public static BookmarkEntry buildMenuRecord( String str_a, String str_b, String str_c, int id )
    {
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, str_a );
        BookmarkEntry b = newField( 2, (byte)1, (byte)12, str_b );
        BookmarkEntry c = newField( 3, (byte)1, (byte)12, str_c );
        BookmarkEntry d = newField( 4, (byte)1, (byte)1, new Integer( id ) );
        return wrapRecord( newField( 2, (byte)1, (byte)14,
                        new Object[] { a, b, c, d } ), (byte)1 );
    }

    public static BookmarkEntry buildHistoryRecord(
                    String str_a, byte[] str_b, byte[] str_c, byte[] str_d, byte[] str_e, int data, int num )
    {
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, str_a );
        BookmarkEntry b = newField( 2, (byte)1, (byte)13, str_b );
        BookmarkEntry c = newField( 3, (byte)1, (byte)13, str_c );
        BookmarkEntry d = newField( 4, (byte)1, (byte)13, str_d );
        BookmarkEntry e = newField( 5, (byte)1, (byte)13, str_e );
        BookmarkEntry f = newField( 6, (byte)1, (byte)1, new Integer( data ) );
        BookmarkEntry g = newField( 7, (byte)1, (byte)1, new Integer( num ) );
        return wrapRecord( newField( 3, (byte)1, (byte)14,
                        new Object[] { a, b, c, d, e, f, g } ), (byte)2 );
    }

    public static BookmarkEntry buildFavoRecord( String str, String data, byte num )
    {
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, str );
        BookmarkEntry b = newField( 2, (byte)1, (byte)12, data );
        BookmarkEntry c = newField( 3, (byte)1, (byte)1, new Integer( num ) );
        return wrapRecord( newField( 4, (byte)1, (byte)14,
                        new Object[] { a, b, c } ), (byte)3 );
    }

    public static BookmarkEntry buildSidebarRecord( String rid, String data )
    {
        BookmarkEntry a = newField( 1, (byte)2, (byte)12, rid );
        BookmarkEntry b = newField( 2, (byte)1, (byte)12, data );
        return wrapRecord( newField( 5, (byte)1, (byte)14, new Object[] { a, b } ), (byte)4 );
    }

    public static BookmarkEntry buildNoticeRecord( String noticeUrl, String logoUrl )
    {
        BookmarkEntry noticeUrlField = newField( 1, (byte)2, (byte)12, noticeUrl );
        BookmarkEntry logoUrlField = newField( 2, (byte)1, (byte)12, logoUrl );
        return wrapRecord( newField( 6, (byte)1, (byte)14,
                        new Object[] { noticeUrlField, logoUrlField } ),
                        (byte)5 );
    }

    public static BookmarkEntry buildIconRecord( String faFile, String logoUrl, byte[] faCont )
    {
        BookmarkEntry faFileField = newField( 1, (byte)2, (byte)12, faFile );
        BookmarkEntry logoUrlField = newField( 2, (byte)2, (byte)12, logoUrl );
        BookmarkEntry faContField = newField( 3, (byte)2, (byte)13, faCont );
        return wrapRecord( newField( 7, (byte)1, (byte)14,
                        new Object[] { faFileField, logoUrlField, faContField } ),
                        (byte)6 );
    }

    /**
     * Wraps a record as repeated field 15 with its type number in field 1. buildMenuRecord passes
     * 1, buildHistoryRecord 2, buildFavoRecord 3, buildSidebarRecord 4, buildNoticeRecord 5 and
     * buildIconRecord 6.
     */
    private static BookmarkEntry wrapRecord( BookmarkEntry rec, byte type )
    {
        BookmarkEntry tt = newField( 1, (byte)2, (byte)1, new Integer( type ) );
        return newField( 15, (byte)3, (byte)14, new Object[] { tt, rec } );
    }

    /**
     * Pairs rt with a header record of client identifiers, device id and a fixed 50.
     */
    public static BookmarkEntry buildInfoRecord( BookmarkEntry rt )
    {
        BookmarkEntry t = newField( 1, (byte)2, (byte)12, AppMidlet.productId );
        BookmarkEntry l = newField( 2, (byte)2, (byte)12, StringUtil.nullToEmpty( Platform.getInstance().subscriberId ) );
        BookmarkEntry u = newField( 3, (byte)2, (byte)12, AppMidlet.platform );
        BookmarkEntry c = newField( 4, (byte)2, (byte)12, AppMidlet.kernelVersion );
        BookmarkEntry cd =
                        newField( 5, (byte)2, (byte)12, "12122410" );
        BookmarkEntry n = newField( 6, (byte)1, (byte)12, Platform.getInstance().deviceId );
        BookmarkEntry i = newField( 7, (byte)1, (byte)12, AppMidlet.fromCode );
        BookmarkEntry bi = newField( 8, (byte)1, (byte)12, AppMidlet.productName );
        BookmarkEntry ct = newField( 9, (byte)1, (byte)12, AppMidlet.languageText );
        BookmarkEntry bs = newField( 10, (byte)1, (byte)12, AppMidlet.brandCode );
        BookmarkEntry dr =
                        newField( 11, (byte)1, (byte)1,
                                        new Integer( 50 ) );
        BookmarkEntry rp =
                        newField( 1, (byte)2, (byte)14,
                                        new Object[] { t, l, u, c, cd, n, i, bi, ct, bs, dr } );
        BookmarkEntry rc = new BookmarkEntry();
        rc.type = 14;
        rc.data = new Object[] { rp, rt };
        return rc;
    }

    /**
     * Empty query template: a record of a repeated 13-field item, a string, a pair of byte fields
     * and a string, followed by a repeated record 15 of five fields.
     */
    public static BookmarkEntry buildDetailRecord()
    {
        BookmarkEntry m = newField( 1, (byte)2, (byte)12, null );
        BookmarkEntry l = newField( 2, (byte)1, (byte)1, null );
        BookmarkEntry ah = newField( 3, (byte)1, (byte)1, null );
        BookmarkEntry a_e = newField( 4, (byte)1, (byte)13, null );
        BookmarkEntry ap = newField( 5, (byte)1, (byte)13, null );
        BookmarkEntry ar = newField( 6, (byte)1, (byte)13, null );
        BookmarkEntry aj = newField( 7, (byte)1, (byte)13, null );
        BookmarkEntry i = newField( 8, (byte)1, (byte)13, null );
        BookmarkEntry u = newField( 9, (byte)1, (byte)1, null );
        BookmarkEntry b = newField( 10, (byte)1, (byte)1, null );
        BookmarkEntry bm = newField( 11, (byte)1, (byte)1, null );
        BookmarkEntry c = newField( 12, (byte)1, (byte)1, null );
        BookmarkEntry p = newField( 13, (byte)1, (byte)1, null );
        BookmarkEntry y = newField( 1, (byte)3, (byte)14,
                        new Object[] { m, l, ah, a_e, ap, ar, aj, i, u, b, bm, c, p } );

        BookmarkEntry ae = newField( 2, (byte)1, (byte)12, null );
        BookmarkEntry t = newField( 1, (byte)1, (byte)13, null );
        BookmarkEntry o = newField( 2, (byte)1, (byte)13, null );
        BookmarkEntry w = newField( 3, (byte)1, (byte)14, new Object[] { t, o } );
        BookmarkEntry k = newField( 4, (byte)1, (byte)12, null );
        BookmarkEntry s = newField( 1, (byte)1, (byte)14, new Object[] { y, ae, w, k } );

        BookmarkEntry a = newField( 1, (byte)2, (byte)1, null );
        BookmarkEntry n = newField( 2, (byte)2, (byte)1, null );
        BookmarkEntry g = newField( 3, (byte)2, (byte)12, null );
        BookmarkEntry h = newField( 4, (byte)1, (byte)13, null );
        BookmarkEntry q = newField( 5, (byte)1, (byte)1, null );
        BookmarkEntry v = newField( 15, (byte)3, (byte)14, new Object[] { a, n, g, h, q } );

        BookmarkEntry s_1 = new BookmarkEntry();
        s_1.type = 14;
        s_1.data = new Object[] { s, v };
        return s_1;
    }

    /**
     * Adds a transfer to the running totals; calls that received nothing are ignored, their sent
     * bytes included. The stamp in stats[5] is refreshed once 2160000000 ms (25 days) have passed
     * since the last refresh, except on the call where received bytes first reach 5 MiB: 5000000 +
     * 300000 crosses 5242880.
     */
    public static void addTraffic( int sentSize, int receivedSize )
    {
        if( receivedSize <= 0 )
        {
            return;
        }
        boolean overflow = false;
        if( stats[1] < 5 * 1024 * 1024L && stats[1] + receivedSize >= 5 * 1024 * 1024L )
        {
            overflow = true;
        }
        stats[1] += receivedSize;
        stats[2] += sentSize;

        if( !overflow && System.currentTimeMillis() - stats[5] >= 2160000000L )
        {
            stats[5] = System.currentTimeMillis();
        }
    }

    /**
     * Builds and shows the traffic page: total plus received, total, and received, each measured
     * from the baselines set by setStats. A clear button posts to "ext:flow_stat_clear_data".
     * Values out of range are reset first, and forward pushes the page where false replaces the
     * current one.
     */
    public static void showFlowStats( boolean forward )
    {
        if( statsOverflow() )
        {
            resetStats( false );
        }
        AppMidlet midlet = AppMidlet.getInstance();
        PageStack stack = midlet.currentTab();

        Board flow;
        flow = Board.createPage();
        flow.setUrl( "ext:flow_stat_page" );
        flow.setTitle( Resources.getString( 57 ) );
        flow.setSourceType( 1 );
        flow.setPageType( 2 );
        CssStyle cs = new CssStyle();
        cs.set( 4, 1092, (byte)17 );
        flow.beginPage();
        flow.applyStyle( cs );
        flow.openDiv();
        cs = new CssStyle();
        cs.set( 25, 2000, (byte)9 );
        cs.set( 38, 4000, (byte)9 );
        cs.set( 32, 1000, (byte)9 );
        cs.set( 36, 29, (byte)16 );
        cs.set( 28, 14935011, (byte)17 );
        flow.applyStyle( cs );
        flow.openDiv();
        flow.append( Resources.getString( 387 ) );
        long total, received;
        total = stats[0] - stats[3];
        received = stats[1] - stats[4];

        flow.newLine();
        flow.append( StringUtil.join( Resources.getString( 392 ), " " ) );
        cs = new CssStyle();
        cs.set( 4, 52276, (byte)17 );
        flow.applyStyle( cs );
        flow.append( formatSize( total + received ) );
        flow.newLine();
        flow.append( StringUtil.join( Resources.getString( 393 ), " " ) );
        cs = new CssStyle();
        cs.set( 4, 52276, (byte)17 );
        flow.applyStyle( cs );
        flow.append( formatSize( total ) );
        flow.newLine();
        flow.append( StringUtil.join( Resources.getString( 394 ), " " ) );
        cs = new CssStyle();
        cs.set( 4, 52276, (byte)17 );
        flow.applyStyle( cs );
        flow.append( formatSize( received ) );
        flow.closeElement();
        cs.set( 38, 6000, (byte)9 );
        flow.applyStyle( cs );
        flow.openDiv();
        flow.closeElement();
        cs = new CssStyle();
        cs.set( 43, 30000, (byte)9 );
        cs.set( 38, 4000, (byte)9 );
        cs.set( 16, 8, (byte)16 );
        cs.set( 28, 14935011, (byte)17 );
        flow.applyStyle( cs );
        flow.openDiv();
        flow.beginForm( "ext:flow_stat_clear_data", 1, 1, "UTF-8", null );
        cs = new CssStyle();
        cs.set( 22, 5, (byte)9 );
        flow.applyStyle( cs );
        flow.addButton( 1, "share", Resources.getString( 388 ), flow.font );
        flow.closeElement();
        cs = new CssStyle();
        cs.set( 24, 1, (byte)16 );
        cs.set( 38, 8000, (byte)9 );
        cs.set( 40, 8000, (byte)9 );
        cs.set( 0, 15066597, (byte)17 );
        flow.applyStyle( cs );
        flow.openDiv();
        flow.beginLink( Resources.getString( 391 ), null );
        flow.append( Resources.getString( 390 ) );
        flow.endLink();
        flow.closeElement();
        flow.closeElement();
        flow.endPage();

        if( forward )
        {
            stack.pushPage( flow );
        }
        else
        {
            stack.replacePage( flow );
        }

        AppMidlet.getInstance().updateTitle();
        midlet.refreshScreen();
    }

    /**
     * Zeroes all seven figures and records the reset date. With needClear the page is shown again
     * with a confirmation message.
     */
    public static void resetStats( boolean needClear )
    {
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        statsTimestamp = StringUtil.formatDate( 2, System.currentTimeMillis() );
        if( needClear )
        {
            showFlowStats( true );
            AppMidlet.getInstance().showMessage(
                Resources.getString( 389 ) );
        }
    }

    /**
     * Gives "0 K" for 0 and "1 K" for anything below 1024, negative values included; larger values
     * go to StringUtil.formatBytes.
     */
    public static String formatSize( long count )
    {
        if( count == 0 )
        {
            return "0 K";
        }
        else if( count < 1024 )
        {
            return "1 K";
        }
        return StringUtil.formatBytes( count );
    }

    /**
     * Sets each figure and its baseline to the same value, so the traffic page starts counting
     * from zero.
     */
    public static void setStats( long total, long received, long sent )
    {
        stats[0] = stats[3] = total;
        stats[1] = stats[4] = received;
        stats[2] = stats[6] = sent;
        if( statsOverflow() )
        {
            resetStats( false );
        }
    }

    /**
     * A figure among slots 0 to 2 that is negative or above Long.MAX_VALUE / 100
     * (92233720368547758) counts as out of range.
     */
    private static boolean statsOverflow()
    {
        if( stats[0] >= 0 && stats[1] >= 0 && stats[2] >= 0
            && stats[0] <= 92233720368547758L
            && stats[1] <= 92233720368547758L
            && stats[2] <= 92233720368547758L )
        {
            return false;
        }
        return true;
    }

    public static void resetCounts()
    {
        smsCount = telCount = 0;
    }

    /**
     * Asks the command handler to upload the file list for the fly id of the current page; nothing
     * happens without an id.
     */
    public final void uploadFileList()
    {
        String id = PageFactory.getFlyId( app.currentTab().getCurrentPage().getRawData() );
        if( StringUtil.isEmpty( id ) )
        {
            return;
        }
        String command = StringUtil.join( "http://command/command=", "lookfileList?upload_ucfly_id=", id );
        app.navigateTo( command );
    }

    /**
     * Gives an entry's stored bytes in plain form. Form 10 skips an 8-byte prefix, and every form
     * drops its own number of bytes from the length, so a 100-byte form-10 entry reads bytes 8 to
     * 97. Packed data is inflated. A failure part way gives back the raw stored bytes.
     */
    public static byte[] readRecordBytes( BookmarkEntry cached )
    {
        ByteArrayInputStream bs = null;
        DataInputStream dis = null;
        DecompressStream zi = null;
        ByteArrayOutputStream fbos = null;
        byte[] data = null;
        if( cached == null )
        {
            return data;
        }
        try
        {
            data = (byte[])cached.data;
            if( data == null )
            {
                return data;
            }
            int offset = 0;

            if( cached.form == 10 )
            {
                offset = 8;
            }
            bs =
                            new ByteArrayInputStream(
                                            data,
                                            offset,
                                            data.length
                                                            - cached.form );
            if( cached.packed )
            {
                zi = new DecompressStream( bs );
                zi.limit = Integer.MAX_VALUE;
                dis = new DataInputStream( zi );
            }
            else
            {
                dis = new DataInputStream( bs );
            }
            fbos = new ByteArrayOutputStream();
            int b;
            while( true )
            {
                b = dis.read();
                if( b < 0 )
                {
                    break;
                }
                fbos.write( b );
            }
            data = fbos.toByteArray();
        }
        catch( Exception e ) {}
        finally
        {
            StringUtil.close( bs );
            StringUtil.close( dis );
            StringUtil.close( zi );
            StringUtil.close( fbos );
        }
        return data;
    }

    /**
     * Tells whether the host of domain matches a rule. A rule with '*' after its first character
     * matches by the text before the '*' as a prefix. Other rules match the host equal to the rule
     * without its first character (".a.example" matches "a.example") or the host ending with the
     * whole rule.
     */
    public static boolean matchesDomain( String[] domains, String domain )
    {
        if( domains == null || StringUtil.isEmpty( domain ) )
        {
            return false;
        }
        domain = StringUtil.getHost( domain );
        int index = -1;
        for( int i = 0; i < domains.length; ++i )
        {
            index = domains[i].indexOf( "*" );
            if( index > 0 &&
                StringUtil.startsWith( domain, domains[i].substring( 0, index ) ) )
            {
                return true;
            }
            if( domain.equals( domains[i].substring( 1 ) ) ||
                StringUtil.endsWith( domain, domains[i] ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the license form until it is accepted, using the cached lp_navi_useterms record when
     * present and the built-in page otherwise. Accept and decline commands are attached, and
     * currentPage keeps the form's stack for isLicenseShowing and acceptLicense.
     */
    private void showLicense()
    {
        // The license page is loaded into a board shown as a dialog.
        if( AppConfig.licenseAccepted != 1 )
        {
            Board b = Board.createPage();

            // Mode 21 is the mode openExtPage gives to boards drawn from cached records.
            b.setMode( 21 );

            if( cacheTable.containsKey( "lp_navi_useterms" ) )
            {
                String url = "lp_navi_useterms";
                Board board = b;
                CacheManager tm = this;
                BookmarkEntry r = null;
                try
                {
                    r = buildScreenFields();
                    Vector arrayEntries = StyleSheet.query( tm.cacheTable, url, r, tm.app );
                    r = null;
                    if( arrayEntries != null && arrayEntries.size() > 0 )
                    {
                        r = (BookmarkEntry)arrayEntries.elementAt( 0 );
                    }
                    tm.renderRecordPage( board, r );
                }
                catch( Exception e ) {}
                finally
                {
                    StringUtil.freeRecord( r );
                }
            }
            else
            {
                String url = "/license.xhtml";
                Board board = b;
                AppMidlet midlet = AppMidlet.getInstance();
                byte[] formatted = StringUtil.loadResource( url, WebClient.instance );
                if( formatted == null )
                {
                    // Without the jar resource, the copy shipped in the resource pack is shown.
                    formatted = (byte[])Resources.namedBlobs.get( "license.xhtml" );
                }
                ByteArrayInputStream bs = null;
                StreamReader s = null;
                DataInputStream dis = null;
                try
                {
                    bs = new ByteArrayInputStream( formatted );
                    s = new StreamReader( bs );
                    dis = new DataInputStream( bs );
                    StyleSheet sheet = new StyleSheet( midlet, midlet.currentTab(),
                                    board, dis, s, 2 );
                    sheet.parse( (BookmarkEntry)null, (ParseCallback)null );
                    sheet.render();
                    sheet.dispose();
                }
                catch( Exception e ) {}
                finally
                {
                    StringUtil.close( bs );
                    StringUtil.close( s );
                    StringUtil.close( (InputStream)dis );
                }
            }

            b.setSourceType( 1 );
            b.setBorderMode( 2 );
            // Set before the form is shown: updateMenus keeps this page's own soft keys by its url.
            b.url = "lp_navi_useterms";
            currentPage = app.createFormWithListener( b, app.acceptCommand,
                            app.declineCommand, null, null );
        }
    }

    /**
     * Reads the license form. A "JUX" field with an empty value sets juxMode 2, any other value
     * sets 1. The license is then recorded as accepted and saved, and the form is closed.
     */
    public final void acceptLicense()
    {
        String[][] a = app.currentTab().getCurrentPage().form.getFormData();
        for( int i = 0; i < a[0].length; ++i )
        {
            if( "JUX".equals( a[0][i] ) )
            {
                AppConfig.juxMode = a[1][i].equals( "" ) ? (byte)2 : (byte)1;
            }
        }

        AppConfig.licenseAccepted = 1;
        AppConfig.save();
        currentPage = null;
        app.closeCurrentPage();
        app.refreshScreen();
    }

    /**
     * Loads the start data from the update cache: the table is read from its record when it does
     * not exist yet, then what it holds is applied (stored resources, start-page panes, search
     * engines, messages; see reloadAll). rotate also saves the table back afterwards.
     */
    public final void load( boolean rotate )
    {
        // The stored table is read only the first time; afterwards reloadCache just refreshes the
        // default entry.
        reloadCache( cacheTable == null );
        refresh( rotate );
    }

    /**
     * Prepares a full update from the service: the table is read (or made with its default
     * entry) and the update state is cleared, so the next runAutoUpdate goes ahead at once.
     */
    public final void reset()
    {
        reloadCache( cacheTable == null );
        lastUrl = null;
        lastCheckTime = 0;
        // ready is restored as well, so a check left unfinished cannot block the next one.
        ready = true;
    }

    /**
     * Whether the start page offers the "more" button: the canvas has more than one pane
     * (entries) to choose from in its pane menu (bottomPane).
     */
    public final boolean isEnabled()
    {
        return app.bottomPane != null && app.entries != null && app.entries.size() > 1;
    }

    /** The floating layer over the page is needed when the "more" button is offered. */
    public final boolean isOverlayEnabled()
    {
        return isEnabled();
    }

    /**
     * The "more" button was pressed: the pane menu opens over the button; its items switch the
     * start page to the chosen pane (menu type -124).
     */
    public final void onMorePressed()
    {
        PageStack tab = app.currentTab();
        if( tab == null || !isEnabled() )
        {
            return;
        }
        int[] button = AppMidlet.overlayRect1;
        // The menu opens at the button's y from overlayRect1, or at 0 when no button rectangle
        // exists.
        tab.showMenuAt( app.bottomPane, -1, button == null ? 0 : button[1] );
        app.invalidate( 0x24007A );
    }

    /**
     * True only while the stack of the license form is the current tab.
     */
    public final boolean isLicenseShowing()
    {
        if( currentPage == null || currentPage != app.currentTab() )
        {
            return false;
        }
        return true;
    }

    /**
     * Appends a space and the text that decodeText gives for a fixed byte table. A new table is
     * made on each call, because decodeText changes its argument.
     */
    public static String buildTag( String ver )
    {
        byte[] text = new byte[] { (byte)36, (byte)52, (byte)86, (byte)102, (byte)89, (byte)100, (byte)89, (byte)90,
                                   (byte)65, (byte)62, (byte)37, (byte)66, (byte)103, (byte)88, (byte)38 };
        return ( new StringBuffer() ).append( ver ).append( " " ).append( decodeText( text ) ).toString();
    }

    /**
     * Changes each byte in place to key[i % 7] + byte - 97 and makes a String of the result using
     * the platform default charset. The passed array is overwritten, so a table must not be
     * decoded twice.
     */
    public static String decodeText( byte[] text )
    {
        byte key[] = { 0, 0, 0, 0, 0, 0, 0 }; // decoding key placeholder
        for( int i = 0; i < text.length; i++ )
        {
            text[i] = (byte)( key[i % key.length] + text[i] - 97 );
        }
        return new String( text );
    }
}
