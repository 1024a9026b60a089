/*
 * Parses a comma-separated network address string into an ordered list of host groups and hands
 * hosts out one group at a time. The constructor runs parseNWAddrWSC. That method turns each plain
 * entry into a one-host group and passes each parenthesised entry to parseNWAddrGroup, which
 * splits it on "|". Every entry is first validated by the static isNWAddrFormat, which uses
 * verifyPiece and verifyV4Piece for bracketed IPv6 addresses. getNext walks the groups by a shared
 * cursor, picking the least-used host in a multi-host group and raising its use count; resetCursor
 * and setCursor restart or reposition that walk.
 */
package com.oracle.jatmi;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Holds the parsed groups in priority order plus a cursor, so one instance serves a sequence of
 * getNext calls rather than being rebuilt for each lookup.
 */
public class TuxedoNWAddr {

    ////////////////
    // Parsing Example
    //   //127.0.0.1:80000
    //   //127.0.0.1:80000,//mail.example.com:8000
    //   (//127.0.0.1:80000|//mail.example.com:8000),//www.example.com:10000
    //   //[FE80:0:0:0:0:0:0:0]:80000


    public TuxedoNWAddr(String addr) throws Exception {
        // The raw string is kept as given; any format error in it makes parseNWAddrWSC throw, so
        // no object is built from a bad address.
        nwaddr_str  = addr;
        parseNWAddrWSC( nwaddr_str );
        // size is read once after parsing and getNext bounds the cursor by this stored count, not
        // by priority_list itself.
        size = priority_list.size();
    }
    
    public static boolean isNWAddrFormat(String nwaddr) {
        // Every accepted address must begin with "//"; null and a missing prefix are logged under
        // different message keys before returning false.
        if (nwaddr == null || !nwaddr.startsWith("//")) {
            if (nwaddr == null) {
                JatmiLogger.logWarning("TuxedoNWAddr","isNWAddrFormat","JBE_0008",null);
            } else {
                Object[] objs = new Object[1];
                objs[0] = nwaddr;
                JatmiLogger.logWarning("TuxedoNWAddr","isNWAddrFormat","JBE_0009",objs);
            }
            return( false );
        }
        
        // An opening bracket selects the IPv6 form //[addr]:port; without one, the text is treated
        // as //host:port.
        int l_bracket = nwaddr.indexOf('[');
        
        if (l_bracket == -1) {

            int colon_idx = nwaddr.indexOf(':');

            // colon_idx below 3 means there is no colon, or the colon sits right after "//" with
            // an empty host, as in "//:80"; the second test rejects a colon with nothing after it,
            // as in "//host:".
            if (colon_idx < 3 || colon_idx+1 >= nwaddr.length() ) {
                Object[] objs = new Object[1];
                objs[0] = nwaddr;
                JatmiLogger.logWarning("TuxedoNWAddr","isNWAddrFormat","JBE_0010",objs);
                return (false);
            }
            
            String ipa = nwaddr.substring(2, colon_idx);
            // Only hosts starting with a digit are checked as dotted quads; a name such as
            // mail.example.com skips straight to the port check. colon_idx of at least 3
            // guarantees ipa has a first character.
            if (Character.isDigit(ipa.charAt(0)) ) {
                
                int count = 0;
                int intval = 0;
                StringTokenizer st = new StringTokenizer(ipa,".");
                String strval = null;
                while (st.hasMoreTokens() ){
                    strval = st.nextToken();
                    try {
                        intval = Integer.parseInt(strval,10);
                    
                        if (intval < 0 || intval > 255 ) {
                            Object[] objs = new Object[1];
                            objs[0] = nwaddr;
                            JatmiLogger.logWarning("TuxedoNWAddr", 
                                                   "isNWAddrFormat",
                                                   "JBE_0011",objs);
                            return( false );
                        }
                    } catch (NumberFormatException nfe) {
                        Object[] objs = new Object[1];
                        objs[0] = nwaddr;
                        JatmiLogger.logWarning("TuxedoNWAddr", 
                                               "isNWaddrFormat",
                                               "JBE_0012",objs);
                        return ( false );
                    }
                    count++;
                }
                if (count != 4) {
                    Object[] objs = new Object[1];
                    objs[0] = nwaddr;
                    JatmiLogger.logWarning("TuxedoNWAddr",
                                           "isNWAddrFormat",
                                           "JBE_0013",objs);
                    return ( false );
                }
            }
            
            try {
                int intval = 0;
                // The port is everything after the first colon and is only checked for being a
                // non-negative decimal; there is no upper bound, so the example port 80000 passes,
                // while "//h:80:90" fails to parse.
                intval = Integer.parseInt(nwaddr.substring(colon_idx+1),10);
                if (intval < 0) {
                    Object[] objs = new Object[1];
                    objs[0] = nwaddr;
                    JatmiLogger.logWarning("TuxedoNWAddr",
                                           "isNWAddrFormat",
                                           "JBE_0014", objs);
                    return( false );
                }
            } catch (NumberFormatException nfe) {
                Object[] objs = new Object[1];
                objs[0] = nwaddr;
                JatmiLogger.logWarning("TuxedoNWAddr", 
                                       "isNWAddrFormat",
                                       "JBE_0015",objs);
                return (false);
            }
        }
        else {
            // The closing bracket is searched from the opening one, and the port colon only after
            // the closing bracket, so colons inside the IPv6 address are never mistaken for the
            // port separator.
            int r_bracket = nwaddr.indexOf(']',l_bracket);
            if (r_bracket == -1) {
                Object[] objs = new Object[1];
                objs[0] = nwaddr;
                JatmiLogger.logFatal("TuxedoNWAddr", 
                                     "isNWAddrFormat",
                                     "JBE_0054",objs);
                return( false );
            }

            int port_colon = nwaddr.indexOf(':', r_bracket+1);
            if (port_colon == -1) {
                Object[] objs = new Object[1];
                objs[0] = nwaddr;
                JatmiLogger.logFatal("TuxedoNWAddr", 
                                     "isNWAddrFormat",
                                     "JBE_0055",objs);
                return ( false );
            }
            String addr6 = nwaddr.substring(l_bracket+1,r_bracket);
            String port6 = nwaddr.substring(port_colon+1);
            try {
                int iport6 = Integer.parseInt(port6,10);
                if ( iport6 < 0) {
                    Object[] objs = new Object[1];
                    objs[0] = nwaddr;
                    JatmiLogger.logFatal("TuxedoNWAddr", 
                                         "isNWAddrFormat",
                                         "JBE_0056",objs);
                    return (false);
                }
            } catch (NumberFormatException nfe) {
                Object[] objs = new Object[1];
                objs[0] = nwaddr;
                JatmiLogger.logFatal("TuxedoNWAddr", 
                                     "isNWAddrFormat",
                                     "JBE_0057",objs);
                return (false);
            }

            // Without "::" the address must spell out all eight groups, e.g. FE80:0:0:0:0:0:0:0,
            // each checked by verifyPiece.
            int double_colon = addr6.indexOf("::");
            if (double_colon == -1) {
                StringTokenizer a6_tok = new StringTokenizer(addr6,":");
                int count = a6_tok.countTokens();
                if (count != 8) {
                    Object[] objs = new Object[1];
                    objs[0] = nwaddr;
                    JatmiLogger.logFatal("TuxedoNWAddr", 
                                         "isNWAddrFormat",
                                         "JBE_0058",objs);
                    return (false);
                }
                for (int i = 0; i < count; i++) {
                    String tok = a6_tok.nextToken();
                    if (!verifyPiece(tok, nwaddr) )
                        return( false );
                }
            }
            else {
                // found double_colon
                // check is triple colon
                int colon_3 = addr6.indexOf(":::");
                // Three colons in a row cannot come from a single "::" abbreviation, so it is
                // rejected before looking for a second "::".
                if (colon_3 != -1) {
                    Object[] objs = new Object[1];
                    objs[0] = nwaddr;
                    JatmiLogger.logFatal("TuxedoNWAddr", 
                                         "isNWAddrFormat",
                                         "JBE_0059",objs);
                    return (false);
                }

                // check if second occurrence of double colon
                int n_double_colon = addr6.indexOf("::",double_colon+1);
                // The search starts one past the first "::", so only a separate later "::" is
                // found here; at most one abbreviation is allowed.
                if (n_double_colon != -1) {
                    Object[] objs = new Object[1];
                    objs[0] = nwaddr;
                    JatmiLogger.logFatal("TuxedoNWAddr", 
                                         "isNWAddrFormat",
                                         "JBE_0060",objs);
                    return (false);
                }

                // check if ipv4
                int period = addr6.indexOf('.');
                // With "::" the number of groups is not checked, and empty tokens are skipped, so
                // "[::]" yields no tokens and is accepted.
                if (period == -1) {
                    // if no period, ipv6
                    StringTokenizer a6_tok = new StringTokenizer(addr6,":");
                    int count = a6_tok.countTokens();
                    for (int i = 0; i < count; i++) {
                        String tok = a6_tok.nextToken();
                        if (!verifyPiece(tok, nwaddr) )
                            return( false );
                    }
                }
                else {
                    // ipv4 address found
                    StringTokenizer a6_tok = new StringTokenizer(addr6,":");
                    int count = a6_tok.countTokens();
                    for (int i = 0; i < count; i++) {
                        String tok = a6_tok.nextToken();
                        if (i < count-1) {
                            if (!verifyPiece(tok, nwaddr) ) {
                                return( false );
                            }
                        }
                        else {
                            // last piece;  make sure this is ipv4
                            if (!verifyV4Piece(tok,nwaddr) ) {
                                return( false );
                            }
                        }
                    }
                }
            }
        }
        return( true );
    }

    
    /**
     * Splits the whole string on commas; each token is either a parenthesised group or a single
     * address, and each becomes one entry of priority_list in the order written.
     */
    public void parseNWAddrWSC(String nwaddr) throws Exception {
        if (nwaddr == null) {
            throw new Exception("ERROR: null NWADDR found");
        }
        
        StringTokenizer tok_nwaddr = new StringTokenizer(nwaddr,",");
        int count = tok_nwaddr.countTokens();
        ArrayList<TuxHostAddress> a = null;
        String s = null;
        for (int i = 0; i < count; i ++) {
            s = tok_nwaddr.nextToken();
            // Group detection relies on the leading "("; group members are separated by "|" rather
            // than commas, so the comma split keeps a group intact.
            if (s.startsWith("(")) {
                // group addresses
                a = parseNWAddrGroup(s);
            }
            else {
                // must be in the form of //addr:port or //[addr]:port
                if (!TuxedoNWAddr.isNWAddrFormat(s) ) {
                    Object[] objs = new Object[1];
                    objs[0] = s;
                    JatmiLogger.logFatal("TuxedoNWAddr", 
                                         "parseNWAddrWSC",
                                         "JBE_0016",objs);
                    throw new Exception
                        ("ERROR: Unsupported NWAddr format" + s + " found.");
                }

                // isNWAddrFormat has already confirmed the colon, brackets and numeric port, so
                // these index lookups and parseInt calls are expected to succeed for the same
                // string.
                int l_bracket = s.indexOf('[');
                String ipa, port_address;
                int port_a;
                TuxHostAddress host = null;
                if (l_bracket == -1) {
                    int colon_idx = s.indexOf(':');
                    ipa  = s.substring(2, colon_idx);
                    port_address = s.substring(colon_idx+1);
                    port_a = Integer.parseInt(port_address,10);
                }
                else {
                    int r_bracket = s.indexOf(']',l_bracket);
                    int port_colon = s.indexOf(':',r_bracket+1);

                    ipa = s.substring(l_bracket+1,r_bracket);
                    port_address = s.substring(port_colon+1);
                    port_a = Integer.parseInt(port_address,10);
                }
                host = new TuxHostAddress( ipa,port_address,port_a);
                a = new ArrayList<TuxHostAddress>();
                a.add(host);
            }
            // parseNWAddrGroup returns null for an empty group such as "()", and a is reassigned
            // on every pass, so such a group adds no entry.
            if (a != null) {
                priority_list.add(a);
            }
        }
    }

    /**
     * Turns "(//a:1|//b:2)" into one list holding both hosts, so getNext treats them as one
     * priority level and balances between them.
     */
    protected ArrayList<TuxHostAddress> parseNWAddrGroup(String grp) throws Exception {
        ArrayList<TuxHostAddress> a = null;

        int counter = 0;
        String grp_naked = null;
        // Only the trailing parenthesis is checked here; the leading one was already seen by the
        // caller before this method is called.
        if (!(grp.endsWith(")"))) {
            Object[] objs = new Object[1];
            objs[0] = grp;
            JatmiLogger.logFatal("TuxedoNWAddr", 
                                 "parseNWAddrGroup",
                                 "JBE_0017",objs);
            throw new Exception
                ("ERROR: Incorrect network group address format. (" + 
                 grp + ")");
        }

        // Strips the surrounding parentheses before splitting the members on "|"; the thrown
        // message for a bad member reports the whole group, not just that member.
        grp_naked = grp.substring(1,grp.length()-1);
        StringTokenizer tok_grp = new StringTokenizer(grp_naked,"|");
        int count = tok_grp.countTokens();
        String tok = null;
        for (int i = 0; i < count; i++) {
            tok = tok_grp.nextToken();

            if (!TuxedoNWAddr.isNWAddrFormat(tok) ) {
                Object[] objs = new Object[1];
                objs[0] = tok;
                JatmiLogger.logFatal("TuxedoNWAddr",
                                     "parseNWAddrGroup",
                                     "JBE_0018",objs);
                throw new Exception("ERROR: Unsupported NWADDR format \"" +
                                    grp + "\" found.");
            }

            
            int l_bracket = tok.indexOf('[');
            String ipa, port_address;
            int port_a;
            if (l_bracket == -1) {
                int colon_idx = tok.indexOf(':');
                ipa  = tok.substring(2, colon_idx);
                port_address = tok.substring(colon_idx+1);
                port_a = Integer.parseInt(port_address,10);
            }
            else {
                int r_bracket = tok.indexOf(']',l_bracket);
                int port_colon = tok.indexOf(':',r_bracket+1);
                
                ipa = tok.substring(l_bracket+1,r_bracket);
                port_address = tok.substring(port_colon+1);
                port_a = Integer.parseInt(port_address,10);
            }

            TuxHostAddress host = new TuxHostAddress( ipa,port_address,port_a);
            
            if   (a == null) {                    // first element
                a = new ArrayList<TuxHostAddress>();
            }
            a.add(host);
        }
        // Stays null when the group has no members, which the caller uses to skip the group.
        return ( a );
    }

    public void resetCursor() {
        cursor = 0;
    }

    public int getCursor() {
        return cursor;
    }
        
    /**
     * Returns the previous position so a caller can save and later restore the walk; values at or
     * past size make getNext return null.
     */
    public int setCursor(int n) {
        int prev = cursor;
        cursor = n;
        return prev;
    }

    public int size() {
        return size;
    }
    /**
     * Each call consumes one priority group and returns null once all groups have been used, until
     * the cursor is reset.
     */
    public TuxHostAddress getNext() {

        if (cursor >= size) {
            return null;
        }
        TuxHostAddress host;
        ArrayList<TuxHostAddress> a = priority_list.get(cursor);
        cursor++;
        // The strict less-than comparison keeps the earliest host on ties; with use counts 2, 1, 1
        // the second host is chosen and its count becomes 2, so repeated passes rotate through the
        // group.
        if (a.size() > 1) {   // need to pick the least-used addr
            int i = 0;
            int used = 0;
            int used_count = -1;
            TuxHostAddress host1 = null;

            TuxHostAddress least_used = null;
            for(i = 0; i < a.size(); i++) {
                host1 = a.get(i);
                used = host1.getUseCount();
                if (least_used == null) {
                    used_count = used;
                    least_used = host1;
                }
                else if (used < used_count) {
                    used_count = used;
                    least_used = host1;
                }
            }
            host = least_used;
        }
        else {
            host = a.get(0);
        }
        // Use counts live on the host objects held in priority_list, so they persist across
        // resetCursor and keep influencing later selections.
        host.increaseUseCount(1);
        return host;
    }

    public void printIt() {
        // Prints each host with its group index and its position inside the group, matching the
        // structure getNext walks.
        for (int i = 0; i < priority_list.size(); i++)
            {
                ArrayList<TuxHostAddress> a = priority_list.get(i);
                for (int j = 0; j < a.size(); j++) {
                    TuxHostAddress host = a.get(j) ;
                    System.out.println("(" + i + "," + j + ") " + host.toString());
                }
            }
    }
        

    // verify a piece of an ipv6 address
    private static boolean verifyPiece(String piece, String original) {
        // A group is at most four hex digits and must parse in base 16: FE80 passes, 12345 fails
        // the length check and G1 fails the parse. StringTokenizer never supplies an empty piece.
        if (piece.length() > 4) {
            Object[] objs = new Object[1];
            objs[0] = original;
            JatmiLogger.logFatal("TuxedoNWAddr","verifyPiece","JBE_0048",objs);
            return (false);
        }
        else {
            try {
                int n = Integer.parseInt(piece,16);
                return (true);
            } catch (NumberFormatException nfe) {
                Object[] objs = new Object[1];
                objs[0] = original;
                JatmiLogger.logFatal("TuxedoNWAddr","verifyPiece","JBE_0049",objs);
                return (false);
            }
        }
    }
    
    
    // verify a piece of an ipv4 address
    private static boolean verifyV4Piece(String piece, String original) {
        StringTokenizer tok = new StringTokenizer(piece,".");
        // The trailing IPv4 part must have exactly four dot-separated numbers; empty parts are
        // skipped by the tokenizer, so "1..2.3" counts three and fails.
        int cnt = tok.countTokens();
        if (cnt != 4)  {
            Object[] objs = new Object[1];
            objs[0] = original;
            JatmiLogger.logFatal("TuxedoNWAddr","verifyV4Piece","JBE_0050",objs);
            return (false);
        }
        for (int i = 0; i < cnt; i++)  {
            String addr = tok.nextToken();
            // Each token is printed to standard output as it is checked, in addition to any
            // logging.
            System.out.println("addr tok("+i+") = "+addr);
            // The three-character limit rejects padded values like 0001 before the 0 to 255 range
            // check.
            if (addr.length() > 3)  {
                Object[] objs = new Object[1];
                objs[0] = original;
                JatmiLogger.logFatal("TuxedoNWAddr","verifyV4Piece","JBE_0051",objs);
                return (false);
            }
            try  {
                int n = Integer.parseInt(addr,10);
                if ((n < 0) || (n > 255))  {
                    Object[] objs = new Object[1];
                    objs[0] = original;
                    JatmiLogger.logFatal("TuxedoNWAddr","verifyV4Piece","JBE_0052",objs);
                    return (false);
                }
            } 
            catch (NumberFormatException nfe)  {
                Object[] objs = new Object[1];
                objs[0] = original;
                JatmiLogger.logFatal("TuxedoNWAddr","verifyV4Piece","JBE_0053",objs);
                return (false);
            }
        }
        return (true);
    }


    
    /**
     * The outer list keeps the priority order of the comma-separated entries; each inner list is
     * one group whose hosts getNext balances by use count.
     */
    ArrayList<ArrayList<TuxHostAddress>>  priority_list = new ArrayList<>();
    String nwaddr_str;
    int    size;               // number of address groups in priority_list
    /**
     * Index of the next group getNext will return; starts at 0 and can exceed size, which signals
     * exhaustion.
     */
    int    cursor = 0; 
}
