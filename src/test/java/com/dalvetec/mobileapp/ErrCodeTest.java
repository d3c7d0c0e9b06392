/*
 * Checks how ErrCode reads a packed int code. Predicates such as NET, NET_API and API test the top
 * level, the subgroup and the code, and API(a, b) takes a code range. Named predicates match
 * single codes, and the short constants are aliases of the grouped ones.
 */
package com.dalvetec.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrCodeTest {

    @Test
    public void packedCodeSplitsIntoTopLevelSubgroupAndCode() {
        // 587210560 is 0x23001F40: top level 1 (NET), subgroup 3 (API), code 8000
        ErrCode notPro = new ErrCode(ErrCode.E_NET_API_AUTHNOTPRO);
        assertTrue(notPro.NET());
        assertTrue(notPro.NET_API());
        assertTrue(notPro.API(8000));
        // 8000 lies inside the range 7999 to 8001, so the range form accepts it.
        assertTrue(notPro.API(7999, 8001));
        // Only the code's exact value matches the one-argument form.
        assertFalse(notPro.API(8002));
        assertFalse(notPro.APP());
        assertFalse(notPro.OS());
        assertTrue(notPro.NET_API_AUTHNOTPRO());
        assertFalse(notPro.NET_API_AUTHREADONLY());

        // 1090519041 is 0x41000001: top level 2 (APP), subgroup 1 (APR), code 1
        ErrCode openErr = new ErrCode(ErrCode.E_APP_APR_FILEOPENERR);
        assertTrue(openErr.APP());
        assertTrue(openErr.APP_APR(1));
        assertTrue(openErr.FILEOPENERR());
        assertFalse(openErr.NET());
        assertFalse(openErr.APP_AUTOUPLOAD());
    }

    @Test
    public void negativeCodeMatchesNoTopLevel() {
        // In -1 all 32 bits are set, and none of the top-level predicates accepts that value.
        ErrCode negative = new ErrCode(-1);
        assertFalse(negative.NET());
        assertFalse(negative.APP());
        assertFalse(negative.OS());
    }

    @Test
    public void shortConstantsRepeatTheGroupValues() {
        // The short and the grouped names must be one value, so code may test either.
        assertEquals(ErrCode.E_NET_API_AUTHNOTPRO, ErrCode.E_AUTHNOTPRO);
        assertEquals(ErrCode.E_APP_APR_FILEOPENERR, ErrCode.E_FILEOPENERR);
    }
}
