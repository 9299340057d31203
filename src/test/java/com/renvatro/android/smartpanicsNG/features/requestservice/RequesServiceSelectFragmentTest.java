package com.renvatro.android.smartpanicsNG.features.requestservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import testsupport.LoggedIn;
import testsupport.TestBackend;

/** J71: the account picker for fixed / mobile / video accounts opens the request form of the picked account. */
@RunWith(RobolectricTestRunner.class)
public class RequesServiceSelectFragmentTest {

    private BackendServer server;
    private FragmentActivity host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        LoggedIn.as("Ana Pérez", "1155550000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String type) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RequesServiceSelectFragment select = new RequesServiceSelectFragment();
        Bundle args = new Bundle();
        args.putString("typeAcount", type);
        select.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, select).addToBackStack(null).commit();
        TestBackend.idleUntil(() -> !host.findViewById(R.id.view_loading).isShown());
    }

    @Test
    public void pickingAFixedAccountOpensItsForm() {
        open("fixes");
        ListView accounts = host.findViewById(R.id.listCuentas);
        assertEquals(2, accounts.getCount());
        assertEquals("0201 - Casa central", accounts.getItemAtPosition(0));
        shadowOf(accounts).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.request_service_title) + "Depósito", ((TextView) host.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(host.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RequestServiceFormFragment);
    }

    @Test
    public void noAccountsOfTheKindShowsTheEmptyCard() {
        open("video");
        assertTrue(host.findViewById(R.id.cvNoAccounts).isShown());
    }
}
