/*
 * ErrorHandler.getInstance() turns an ErrCode into a user message: the read-only and disk-limit
 * API errors become their string resources. A code with no message of its own, such as the
 * cross-region share error, returns the given text unchanged. Without a Context the given text
 * comes back even for a mapped code.
 */
package com.dalvetec.mobileapp.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    @After
    public void tearDown() throws Exception {
        // Clears the process state the helper manages, so every test starts from the same point.
        AppTestSupport.resetProcessState();
    }

    @Test
    public void apiErrorsBecomeTheirMessageAndOthersKeepTheGivenOne() {
        Context context = RuntimeEnvironment.getApplication();
        ErrorHandler handler = ErrorHandler.getInstance();
        assertEquals(context.getString(R.string.error_read_only),
                handler.handleErrorCode(new ErrCode(ErrCode.E_NET_API_AUTHREADONLY), "given", context));
        assertEquals(context.getString(R.string.error_global_disk_limit),
                handler.handleErrorCode(new ErrCode(ErrCode.E_NET_API_AUTHDISKLIMIT), "given", context));
        assertEquals("given", handler.handleErrorCode(new ErrCode(ErrCode.E_NET_API_CROSSREGIONSHARE), "given", context));
        assertEquals("given", handler.handleErrorCode(new ErrCode(ErrCode.E_NET_API_AUTHREADONLY), "given", null));
    }
}
