/*
 * Tests the wallet fragment opened from the menu's Wallet entry. It checks the amounts and badges
 * shown from the stub ApiServer, the pie chart drawn from them, back-key handling, and error
 * dialogs for fail, malformed and empty replies. It also covers pull-to-refresh, a reply that
 * arrives after the wallet was left, and a device with no network. Chart colours are checked by
 * drawing a PieChartView into a 100-pixel bitmap and reading one pixel at a given angle.
 */
package com.braratec.wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.braratec.AppTest;
import com.braratec.R;
import com.braratec.Utils;
import com.braratec.menu.MainActivity;
import com.braratec.stub.ApiServer;
import com.braratec.utils.TextDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletFragmentTest extends AppTest {

    private MainActivity openWallet(MainActivity main) {
        click(main.findViewById(R.id.txtMenuWallet));
        return main;
    }

    private static String badge(MainActivity main, int imageViewId) {
        // Reads the text of the TextDrawable on the badge image; any other drawable fails the
        // cast.
        return ((TextDrawable) ((ImageView) main.findViewById(imageViewId)).getDrawable()).text;
    }

    /** The colour the chart draws at the angle, in degrees clockwise from 3 o'clock. */
    private static int chartColorAt(PieChartView chart, double degrees) {
        int size = 100;
        // Laid out at 100 by 100, so the centre is (50, 50) and samples are taken 35 pixels out;
        // at 180 degrees that is pixel (15, 50) on the left.
        chart.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        double radians = Math.toRadians(degrees);
        return bitmap.getPixel((int) (50 + 35 * Math.cos(radians)), (int) (50 + 35 * Math.sin(radians)));
    }

    @Test
    public void showsTheUsersWalletFromTheApi() {
        MainActivity main = startApp();
        ApiServer.User user = api.user(userId);
        user.myCredit = 1250;
        user.referralCredit = 30;
        user.friendCredit = 40;
        user.installCredit = 60;
        user.totalWithdrawal = 100;
        user.pendingWithdrawal = 20;

        openWallet(main);
        // Amounts get thousands separators, so 1250 shows as 1,250.
        waitFor(() -> text(main, R.id.txtYourPoints).equals("1,250"));

        assertEquals("50", text(main, R.id.txtWelcomePoints));
        assertEquals("30", text(main, R.id.txtRefPoints));
        assertEquals("40", text(main, R.id.txtFriendsPoints));
        assertEquals("60", text(main, R.id.txtAppPoints));
        assertEquals("100", text(main, R.id.txtBankPoints));
        assertEquals("20", text(main, R.id.txtPendingPoints));
        assertEquals("Total Withdrawal Points", text(main, R.id.lblBankPoints));
        assertEquals("1,250", badge(main, R.id.imageViewYour));
        assertEquals("100", badge(main, R.id.imageViewBank));
        assertEquals("20", badge(main, R.id.imageViewPending));
        // The header balance follows the total that the wallet reply carries, as the decimal reply
        // below shows with 1,312.5.
        assertEquals("₹ 1,310", text(main, R.id.txtBalance));
        assertEquals("Wallet updated", ShadowToast.getTextOfLatestToast());
        // Self credit is 1250 of the 1430 charted, so it fills the chart's left side.
        assertEquals(Color.argb(255, 52, 168, 83), chartColorAt((PieChartView) main.findViewById(R.id.chartView), 180));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back on the wallet resets the menu selection to 0.
        assertEquals(0, MainActivity.selectedItem);
    }

    @Test
    public void showsWhatGoesWrongAndRefreshes() throws Exception {
        // A fail reply: the server's message.
        MainActivity main = startApp("");
        openWallet(main);
        assertEquals("Please sign in again.", dialogText(R.id.txtMessage));
        assertEquals("Response From Server", dialogText(R.id.txtTitle));

        // A malformed reply: the error dialog.
        main = startApp();
        api.truncateNextReply = true;
        openWallet(main);
        assertEquals(Utils.exceptionErrorTitle, dialogText(R.id.txtTitle));

        // Pull-to-refresh asks again and shows the new values.
        MainActivity refreshed = startApp();
        openWallet(refreshed);
        waitFor(() -> text(refreshed, R.id.txtYourPoints).equals("0"));
        api.user(userId).myCredit = 75;
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) refreshed.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> text(refreshed, R.id.txtYourPoints).equals("75"));

        // Amounts with decimals are shown and charted; an empty one gives the error dialog.
        Method parse = WalletFragment.class.getDeclaredMethod("parseJSONResponse", String.class);
        parse.setAccessible(true);
        Object wallet = refreshed.getSupportFragmentManager().findFragmentById(R.id.content);
        String reply = "{'status':'success','total_credit':'1,312.5','welcome_coin':'50','my_credit':'1,250.5',"
                + "'referral_credit':'0','friend_credit':'0','install_credit':'12','total_withdrawal':'0','pending_withdrawal':'0'}";
        parse.invoke(wallet, reply);
        assertEquals("1,250.5", text(refreshed, R.id.txtYourPoints));
        assertEquals("₹ 1,312.5", text(refreshed, R.id.txtBalance));
        // Emptying just the install credit makes the whole reply fail to parse.
        parse.invoke(wallet, reply.replace("'12'", "''"));
        assertEquals(Utils.exceptionErrorTitle, dialogText(R.id.txtTitle));

        // Left before the reply comes: the reply is dropped.
        MainActivity left = startApp();
        left.findViewById(R.id.txtMenuWallet).performClick();
        // Commits the wallet transaction so its request is sent, then pops it at once so the reply
        // comes after the wallet has gone.
        left.getSupportFragmentManager().executePendingTransactions();
        left.getSupportFragmentManager().popBackStackImmediate();
        waitForReplies();
        assertEquals("₹ 0", text(left, R.id.txtBalance));

        // No network: the internet dialog, and nothing is asked.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = startApp();
        openWallet(offline);
        assertEquals(Utils.internetErrorMessage, dialogText(R.id.txtMessage));
        // Gives a request time to come back if one had been sent, so the blank field shows that
        // none was made.
        Thread.sleep(300);
        assertEquals("", text(offline, R.id.txtYourPoints));
    }

    @Test
    public void chartSlicesShareTheCircleByValue() {
        PieChartView chart = new PieChartView(RuntimeEnvironment.getApplication(), null);
        // Values 1, 1 and 2 split the circle into a quarter, a quarter and a half, drawn clockwise
        // from 3 o'clock as 0–90, 90–180 and 180–360 degrees. So the angles 45, 135, 200 and 350
        // land in the first, second, third and third slices.
        chart.setDataPoints(new float[]{1, 1, 2});
        assertEquals(Color.argb(255, 66, 133, 244), chartColorAt(chart, 45));
        assertEquals(Color.argb(255, 52, 168, 83), chartColorAt(chart, 135));
        assertEquals(Color.argb(255, 251, 188, 5), chartColorAt(chart, 200));
        assertEquals(Color.argb(255, 251, 188, 5), chartColorAt(chart, 350));
    }
}
