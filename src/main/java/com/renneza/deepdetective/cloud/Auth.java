package com.renneza.deepdetective.cloud;

import com.renneza.deepdetective.Utility;

/**
 * Each value is stored reversed with every character shifted down by two; the getters undo this
 * with Utility.reverse and two Utility.increase calls.
 */
public class Auth {
    static String getTokenA() {
        return Utility.reverse(Utility.increase(Utility.increase("gn_qn")));
    }

    static String getTokenB() {
        return Utility.reverse(Utility.increase(Utility.increase("|WJv6(Ou5^H*oI]L")));
    }

    public static String getTokenUrl() {
        return Utility.increase(Utility.increase(Utility.reverse("lcimr+rce-gn_-kma,p_rqracrmpn,gn_--8qnrrf")));
    }

    public static String getUrl() {
        return Utility.increase(Utility.increase(Utility.reverse("qce_ia_n+ctgracrcb+nccb+rce-gn_-kma,p_rqracrmpn,gn_--8qnrrf")));
    }
}
