/*
 * Checks that Login, built by Robolectric with no server and no other setup, inflates its ID and
 * password fields and shows its login button.
 */
package com.tallazo.security.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.hcncctv.security.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void loginOpensWithItsFields() {
        // setup() runs the lifecycle from create through resume, so the layout is attached and
        // isShown, which needs every ancestor visible, can be true.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        EditText id = login.findViewById(R.id.id_input);
        EditText pw = login.findViewById(R.id.pw_input);
        Button button = login.findViewById(R.id.login_btn);
        assertNotNull(id);
        assertNotNull(pw);
        assertTrue(button.isShown());
    }
}
