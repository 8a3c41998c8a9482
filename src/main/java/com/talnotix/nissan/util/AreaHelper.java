/*
 * Maps region codes and area codes to display names and their owning region, building each
 * AreaInfo anew on every call from hard-coded conditional chains. Region entries come from
 * getGroups with a null group, and areasByGroupCode expands a region by handing its code list to
 * areasByCodeList, which resolves each code through areaByCode. getAll and getGroupsWithWorldWide
 * assemble flat arrays from these lookups, and AreaInfo links back to them through groupByCode and
 * areasByGroupCode. There are no static fields, so calls share no state; the region lists in
 * areasByGroupCode and the group strings in areaByCode must agree for both directions to line up.
 */
package com.talnotix.nissan.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * All methods are static and return freshly built objects, so a caller may change a result without
 * affecting later lookups.
 */
public class AreaHelper {
    
    /**
     * Flattens every region's areas into one array, ordered first by region as in getGroups and
     * then by the code order inside areasByGroupCode, so CA and US come first; the global entries
     * are not included because no region list contains them.
     */
    public static AreaInfo[] getAll() {
        ArrayList<AreaInfo> list = new ArrayList<>();
        for (AreaInfo group : getGroups()) {
            // Arrays.asList wraps the returned array so addAll can append it; a region from
            // getGroups with no branch in areasByGroupCode would yield null here and throw
            // NullPointerException.
            list.addAll(Arrays.asList(areasByGroupCode(group.code)));
        }
        // Passing a zero-length array lets toArray allocate an AreaInfo array of the list's exact
        // size.
        return list.toArray(new AreaInfo[0]);
    }
    
    /**
     * Returns the same regions as getGroups, preceded by a Worldwide entry, so the regions sit at
     * indexes 1 to 6.
     */
    public static AreaInfo[] getGroupsWithWorldWide() {
        ArrayList<AreaInfo> list = new ArrayList<>();
        // The uppercase key selects the Worldwide label; the entry's code is the lowercase
        // _global_ and its group is an empty string rather than null, so getAreas on it returns
        // null and getGroupInfo finds no region.
        list.add( areaByCode("_GLOBAL_") );
        for (AreaInfo item : getGroups()) {
            list.add( item );
        }
        return list.toArray(new AreaInfo[0]);
    }
    
    /**
     * Each entry uses the two-argument constructor, so its group stays null and getAreas expands
     * it. These six codes and names are repeated in groupByCode and areasByGroupCode and must be
     * kept in step with them.
     */
    public static AreaInfo[] getGroups() {
        return new AreaInfo[]{
                new AreaInfo("North America", "North_America"),
                new AreaInfo("Latin America", "Latin_America"),
                new AreaInfo("Europe", "Europe"),
                new AreaInfo("Asia Oceania", "Asia_Oceania"),
                new AreaInfo("Middle East", "Middle_East"),
                new AreaInfo("Africa", "Africa")
        };
    }
    
    /**
     * Resolves each code in argument order through areaByCode, so the result has exactly one slot
     * per argument. An unrecognized code leaves a null slot and a null code becomes Japan through
     * the default in areaByCode; no arguments give an empty array. Example: areasByCodeList("us",
     * "XX") gives USA, then null.
     */
    public static AreaInfo[] areasByCodeList(String... items) {
        ArrayList<AreaInfo> list = new ArrayList<>();
        for (String item : items) {
            list.add( areaByCode(item) );
        }
        return list.toArray(new AreaInfo[0]);
    }
    
    /**
     * Exact, case-sensitive match on a region code that returns a new region entry with a null
     * group, or null when nothing matches; a null argument throws NullPointerException from
     * equals.
     */
    public static AreaInfo groupByCode(String group) {
        return group.equals("North_America") ? new AreaInfo("North America", "North_America") :
                group.equals("Latin_America") ? new AreaInfo("Latin America", "Latin_America") :
                        group.equals("Europe") ? new AreaInfo("Europe", "Europe") :
                                group.equals("Asia_Oceania") ? new AreaInfo("Asia Oceania", "Asia_Oceania") :
                                        group.equals("Middle_East") ? new AreaInfo("Middle East", "Middle_East") :
                                                group.equals("Africa") ? new AreaInfo("Africa", "Africa") :
                                                        null;
    }
    
    /**
     * Expands a region code into its areas, e.g. Africa gives Egypt, South Africa, Uganda in that
     * order. Matching is exact and case-sensitive: lowercase _global_ gives a one-element array
     * holding the Global entry, while _GLOBAL_ or any other unknown code gives null, and a null
     * argument throws. Every listed code needs a branch in areaByCode, or its slot in the result
     * is null.
     */
    public static AreaInfo[] areasByGroupCode(String group) {
        return group.equals("North_America") ? areasByCodeList("CA","US") :
                group.equals("Latin_America") ? areasByCodeList("AG","AR","AW","BS","BB","BZ","BM","BO","BR","CL","CO","DM","CR","CW",
                        "EC","SV","KY","GD","GP","GT","GY","HT","HN","JM","MQ","MX","MS",
                        "NI","PA","PY","PE","PR","DO","KN","LC","MF","VC","SR","TT","UY","VE") :
                        group.equals("Europe") ? areasByCodeList("AT","BE","BG","HR","CZ","DK","EE","FI","FR","GE","DE","GR",
                                "HU","IE","IT","LV","LT","NL","NO","PL","PT","RO","RU",
                                "RS","SK","SI","ES","SE","CH","TR","GB","UA") :
                                group.equals("Asia_Oceania") ? areasByCodeList("AU","BN","CN","GU","HK","IN","ID","JP","MY","MN","NZ","PH","SG","LK","TW","TH","VN") :
                                        group.equals("Middle_East") ? areasByCodeList("AE-AZ","DZ","AM","AZ","BH","AE-DU","JO","SA","KW","LB","MA","OM","PS","QA","SD","SY","TN","AE","UZ","YE") :
                                                group.equals("Africa") ? areasByCodeList("EG","ZA","UG") :
                                                        group.equals("_global_") ? areasByCodeList("_global_") :
                                                                null;
    }
    
    /**
     * Falls back to Unknown only when areaByCode returns null; a null code still yields Japan
     * because areaByCode substitutes JP first.
     */
    public static String nameByCode(String code) {
        AreaInfo info = areaByCode(code);
        return info != null ? info.name : "Unknown";
    }
    
    public static AreaInfo areaByCode(String code) {
        // A missing code defaults to Japan instead of failing, which also keeps null away from the
        // equals calls below.
        if (code == null) code = "JP";
        
        // Both global keys are tested before uppercasing, because afterwards _global_ would have
        // become _GLOBAL_ and could only get the Worldwide label. Both return the same lowercase
        // code with an empty group, so only the name tells them apart.
        if (code.equals("_global_")) {
            return new AreaInfo("Global", "_global_", "");
        }
    
        if (code.equals("_GLOBAL_")) {
            return new AreaInfo("Worldwide", "_global_", "");
        }
    
        // Locale.US makes the mapping independent of the default locale; under a Turkish locale,
        // lowercase i would become a dotted capital and in, id, it or fi would miss their
        // branches. From here on matching ignores case, e.g. ae-du finds Dubai.
        code = code.toUpperCase(Locale.US);
        
        // Each branch tests one distinct code, so branch order does not change the result; the
        // third argument must equal a region code from getGroups for getGroupInfo to resolve it.
        // Any code not listed falls through to null.
        return
                code.equals("CA") ? new AreaInfo("Canada", "CA", "North_America") :
                
                code.equals("US") ? new AreaInfo("USA", "US", "North_America") :
                
                code.equals("AG") ? new AreaInfo("Antigua", "AG", "Latin_America") :
                code.equals("AR") ? new AreaInfo("Argentina", "AR", "Latin_America") :
                code.equals("AW") ? new AreaInfo("Aruba", "AW", "Latin_America") :
                code.equals("BS") ? new AreaInfo("Bahama", "BS", "Latin_America") :
                code.equals("BB") ? new AreaInfo("Barbados", "BB", "Latin_America") :
                code.equals("BZ") ? new AreaInfo("Belize", "BZ", "Latin_America") :
                code.equals("BM") ? new AreaInfo("Bermuda", "BM", "Latin_America") :
                code.equals("BO") ? new AreaInfo("Bolivia", "BO", "Latin_America") :
                code.equals("BR") ? new AreaInfo("Brazil", "BR", "Latin_America") :
                code.equals("CL") ? new AreaInfo("Chile", "CL", "Latin_America") :
                code.equals("CO") ? new AreaInfo("Colombia", "CO", "Latin_America") :
                code.equals("DM") ? new AreaInfo("Commonwealth of Dominica", "DM", "Latin_America") :
                code.equals("CR") ? new AreaInfo("Costa Rica", "CR", "Latin_America") :
                code.equals("CW") ? new AreaInfo("Curacao", "CW", "Latin_America") :
                
                code.equals("EC") ? new AreaInfo("Ecuador", "EC", "Latin_America") :
                code.equals("SV") ? new AreaInfo("El Salvador", "SV", "Latin_America") :
                
                code.equals("KY") ? new AreaInfo("Grand Cayman", "KY", "Latin_America") :
                code.equals("GD") ? new AreaInfo("Grenada", "GD", "Latin_America") :
                code.equals("GP") ? new AreaInfo("Guadeloupe", "GP", "Latin_America") :
                code.equals("GT") ? new AreaInfo("Guatemala", "GT", "Latin_America") :
                code.equals("GY") ? new AreaInfo("Guyana", "GY", "Latin_America") :
                
                code.equals("HT") ? new AreaInfo("Haiti", "HT", "Latin_America") :
                code.equals("HN") ? new AreaInfo("Honduras", "HN", "Latin_America") :
                
                code.equals("JM") ? new AreaInfo("Jamaica", "JM", "Latin_America") :
                
                code.equals("MQ") ? new AreaInfo("Martinique", "MQ", "Latin_America") :
                code.equals("MX") ? new AreaInfo("Mexico", "MX", "Latin_America") :
                code.equals("MS") ? new AreaInfo("Montserrat", "MS", "Latin_America") :
                
                code.equals("NI") ? new AreaInfo("Nicaragua", "NI", "Latin_America") :
                
                code.equals("PA") ? new AreaInfo("Panama", "PA", "Latin_America") :
                code.equals("PY") ? new AreaInfo("Paraguay", "PY", "Latin_America") :
                code.equals("PE") ? new AreaInfo("Peru", "PE", "Latin_America") :
                code.equals("PR") ? new AreaInfo("Puerto Rico", "PR", "Latin_America") :
                
                code.equals("DO") ? new AreaInfo("Republica Dominicana", "DO", "Latin_America") :
                
                code.equals("KN") ? new AreaInfo("St.Kitts", "KN", "Latin_America") :
                code.equals("LC") ? new AreaInfo("St.Lucia", "LC", "Latin_America") :
                code.equals("MF") ? new AreaInfo("St.Martin", "MF", "Latin_America") :
                code.equals("VC") ? new AreaInfo("St.Vincent", "VC", "Latin_America") :
                
                code.equals("SR") ? new AreaInfo("Suriname", "SR", "Latin_America") :
                code.equals("TT") ? new AreaInfo("Trinidad and Tobago", "TT", "Latin_America") :
                code.equals("UY") ? new AreaInfo("Uruguay", "UY", "Latin_America") :
                code.equals("VE") ? new AreaInfo("Venezuela", "VE", "Latin_America") :
                
                code.equals("AT") ? new AreaInfo("Austria", "AT", "Europe") :
                code.equals("BE") ? new AreaInfo("Belgium", "BE", "Europe") :
                code.equals("BG") ? new AreaInfo("Bulgaria", "BG", "Europe") :
                code.equals("HR") ? new AreaInfo("Croatia", "HR", "Europe") :
                code.equals("CZ") ? new AreaInfo("Czech Republic", "CZ", "Europe") :
                code.equals("DK") ? new AreaInfo("Denmark", "DK", "Europe") :
                code.equals("EE") ? new AreaInfo("Estonia", "EE", "Europe") :
                code.equals("FI") ? new AreaInfo("Finland", "FI", "Europe") :
                code.equals("FR") ? new AreaInfo("France", "FR", "Europe") :
                code.equals("GE") ? new AreaInfo("Georgia", "GE", "Europe") :
                code.equals("DE") ? new AreaInfo("Germany", "DE", "Europe") :
                code.equals("GR") ? new AreaInfo("Greece", "GR", "Europe") :
                code.equals("HU") ? new AreaInfo("Hungary", "HU", "Europe") :
                code.equals("IE") ? new AreaInfo("Ireland", "IE", "Europe") :
                code.equals("IT") ? new AreaInfo("Italy", "IT", "Europe") :
                code.equals("LV") ? new AreaInfo("Latvia", "LV", "Europe") :
                code.equals("LT") ? new AreaInfo("Lithuania", "LT", "Europe") :
                code.equals("NL") ? new AreaInfo("Netherlands", "NL", "Europe") :
                code.equals("NO") ? new AreaInfo("Norway", "NO", "Europe") :
                code.equals("PL") ? new AreaInfo("Poland", "PL", "Europe") :
                code.equals("PT") ? new AreaInfo("Portugal", "PT", "Europe") :
                code.equals("RO") ? new AreaInfo("Romania", "RO", "Europe") :
                code.equals("RU") ? new AreaInfo("Russia", "RU", "Europe") :
                code.equals("RS") ? new AreaInfo("Serbia", "RS", "Europe") :
                code.equals("SK") ? new AreaInfo("Slovakia", "SK", "Europe") :
                code.equals("SI") ? new AreaInfo("Slovenia", "SI", "Europe") :
                code.equals("ES") ? new AreaInfo("Spain", "ES", "Europe") :
                code.equals("SE") ? new AreaInfo("Sweden", "SE", "Europe") :
                code.equals("CH") ? new AreaInfo("Switzerland", "CH", "Europe") :
                code.equals("TR") ? new AreaInfo("Turkey", "TR", "Europe") :
                code.equals("GB") ? new AreaInfo("UK", "GB", "Europe") :
                code.equals("UA") ? new AreaInfo("Ukraine", "UA", "Europe") :
                
                code.equals("AU") ? new AreaInfo("Australia", "AU","Asia_Oceania") :
                code.equals("BN") ? new AreaInfo("Brunei", "BN","Asia_Oceania") :
                code.equals("CN") ? new AreaInfo("China", "CN","Asia_Oceania") :
                code.equals("GU") ? new AreaInfo("Guam", "GU","Asia_Oceania") :
                code.equals("HK") ? new AreaInfo("Hong Kong", "HK","Asia_Oceania") :
                code.equals("IN") ? new AreaInfo("India", "IN","Asia_Oceania") :
                code.equals("ID") ? new AreaInfo("Indonesia", "ID","Asia_Oceania") :
                code.equals("JP") ? new AreaInfo("Japan", "JP","Asia_Oceania") :
                code.equals("MY") ? new AreaInfo("Malaysia", "MY","Asia_Oceania") :
                code.equals("MN") ? new AreaInfo("Mongolia", "MN","Asia_Oceania") :
                code.equals("NZ") ? new AreaInfo("New Zealand", "NZ","Asia_Oceania") :
                code.equals("PH") ? new AreaInfo("Philippines", "PH","Asia_Oceania") :
                code.equals("SG") ? new AreaInfo("Singapore", "SG","Asia_Oceania") :
                code.equals("LK") ? new AreaInfo("Sri Lanka", "LK","Asia_Oceania") :
                code.equals("TW") ? new AreaInfo("Taiwan", "TW","Asia_Oceania") :
                code.equals("TH") ? new AreaInfo("Thailand", "TH","Asia_Oceania") :
                code.equals("VN") ? new AreaInfo("Vietnam", "VN","Asia_Oceania") :
                
                code.equals("AE-AZ") ? new AreaInfo("Abu Dhabi", "AE-AZ","Middle_East") :
                code.equals("DZ") ? new AreaInfo("Algeria", "DZ","Middle_East") :
                code.equals("AM") ? new AreaInfo("Armenia", "AM","Middle_East") :
                code.equals("AZ") ? new AreaInfo("Azerbaijan", "AZ","Middle_East") :
                code.equals("BH") ? new AreaInfo("Bahrain", "BH","Middle_East") :
                code.equals("AE-DU") ? new AreaInfo("Dubai", "AE-DU","Middle_East") :
                code.equals("JO") ? new AreaInfo("Jordan", "JO","Middle_East") :
                code.equals("SA") ? new AreaInfo("Kingdom of Saudi Arabia", "SA","Middle_East") :
                code.equals("KW") ? new AreaInfo("Kuwait", "KW","Middle_East") :
                code.equals("LB") ? new AreaInfo("Lebanon", "LB","Middle_East") :
                code.equals("MA") ? new AreaInfo("Morocco", "MA","Middle_East") :
                code.equals("OM") ? new AreaInfo("Oman", "OM","Middle_East") :
                code.equals("PS") ? new AreaInfo("Palestine", "PS","Middle_East") :
                code.equals("QA") ? new AreaInfo("Qatar", "QA","Middle_East") :
                code.equals("SD") ? new AreaInfo("Sudan", "SD","Middle_East") :
                code.equals("SY") ? new AreaInfo("Syria", "SY","Middle_East") :
                code.equals("TN") ? new AreaInfo("Tunisia", "TN","Middle_East") :
                code.equals("AE") ? new AreaInfo("UAE", "AE","Middle_East") :
                code.equals("UZ") ? new AreaInfo("Uzbekistan", "UZ","Middle_East") :
                code.equals("YE") ? new AreaInfo("Yemen", "YE","Middle_East") :
                
                code.equals("EG") ? new AreaInfo("Egypt", "EG", "Africa") :
                code.equals("ZA") ? new AreaInfo("South Africa", "ZA", "Africa") :
                code.equals("UG") ? new AreaInfo("Uganda", "UG", "Africa") :
                
                null;
    }
    
                    
    /**
     * Mutable holder used for two kinds of entry: a null group marks a region whose code is a
     * region code, and a non-null group marks an area belonging to that region. AreaInfo does not
     * override equals, so two lookups of the same code give unequal objects; compare the code
     * fields instead.
     */
    public static class AreaInfo {
        public String code;
        public String group;
        public String name;
    
        /**
         * Leaves every field null; set code before calling getAreas, which otherwise passes null
         * to areasByGroupCode and throws there.
         */
        public AreaInfo() {
        }
        
        /**
         * Region form: group stays null, so getGroupInfo returns null and getAreas expands the
         * code.
         */
        public AreaInfo(String name, String code) {
            this.code = code;
            this.name = name;
        }
    
        public AreaInfo(String name, String code, String group) {
            this.code = code;
            this.group = group;
            this.name = name;
        }
        
        /**
         * An area resolves its owning region through groupByCode; a region returns null, and so
         * does the global entry because groupByCode has no branch for its empty group.
         */
        public AreaInfo getGroupInfo() {
            return group != null ? AreaHelper.groupByCode(group) : null;
        }
        
        /**
         * Only a region lists areas; any entry with a group set, area or global alike, returns
         * null. Example: the North_America entry from getGroups yields Canada and USA.
         */
        public AreaInfo[] getAreas() {
            return group != null ? null : AreaHelper.areasByGroupCode(code);
        }
    }
                    
}
