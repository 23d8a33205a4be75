/*
 * Exercises the BMI calculator in Robolectric: reaching it from the home screen's chooser dialog
 * through the tools screen, the order in which its empty-field checks fire, and a lone decimal
 * point. Results are read from the result text, the toast raised by the calculate button and which
 * range row has a background.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.stubserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home chooser's tools image leads to the BMI calculator, which checks its fields and lights a range row. */
@RunWith(RobolectricTestRunner.class)
public class BmiToolTest {

    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        // The cached home data is a static shared by tests in one class loader, so it is emptied
        // before each one.
        HomeActivity.offlineData = "";
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, and the class-name check fails fast if a
        // different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * No looper is pumped between the click and the read, so the toast must come from the click
     * itself.
     */
    private static void calculate(Activity screen, String expectedToast) {
        screen.findViewById(R.id.cmdCalculateBmi).performClick();
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooserOpensToolsAndBmiLightsItsRow() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // On the home screen this button opens a dialog whose tools image starts ToolActivity.
        home.findViewById(R.id.switchOrientation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.toolsImage).performClick();
        Activity tools = next(home, ToolActivity.class);
        tools.findViewById(R.id.cardBmiTool).performClick();
        Activity bmi = next(tools, BmitoolActivity.class);

        bmi.findViewById(R.id.rdbMale).performClick();
        type(bmi, R.id.txtAge, "30");
        type(bmi, R.id.txtHeightFt, "5");
        type(bmi, R.id.txtHeightInch, "10");
        type(bmi, R.id.txtWeight, "70");
        bmi.findViewById(R.id.cmdCalculateBmi).performClick();

        String result = ((TextView) bmi.findViewById(R.id.txtResult)).getText().toString();
        // 5 ft 10 in is 70 in, or 1.778 m; 70 kg / 1.778² ≈ 22.14, hence the prefix "Result -
        // 22.1".
        assertTrue(result, result.startsWith("Result - 22.1"));
        // Only lblTwo is lit; each of the other four rows must have no background.
        assertNotNull(bmi.findViewById(R.id.lblTwo).getBackground());
        for (int row : new int[] {R.id.lblOne, R.id.lblThree, R.id.lblFour, R.id.lblFive}) {
            assertNull(bmi.findViewById(row).getBackground());
        }
    }

    @Test
    public void emptyFieldsAreRefusedInOrder() {
        Activity bmi = Robolectric.buildActivity(BmitoolActivity.class).setup().get();
        // The checks fire one at a time in this order: gender, age, feet, inches, weight; each
        // message appears until its field is filled.
        calculate(bmi, "Enter Male or Female");
        bmi.findViewById(R.id.rdbFemale).performClick();
        calculate(bmi, "Age can not be empty.");
        type(bmi, R.id.txtAge, "30");
        calculate(bmi, "Height can not be empty.");
        type(bmi, R.id.txtHeightFt, "5");
        // Feet alone are not enough; empty inches still give the height message.
        calculate(bmi, "Height can not be empty.");
        type(bmi, R.id.txtHeightInch, "4");
        calculate(bmi, "Weight can not be empty.");
        assertEquals("", ((TextView) bmi.findViewById(R.id.txtResult)).getText().toString());
    }

    @Test
    public void aLonePointIsRefusedAndUpLeaves() {
        Activity bmi = Robolectric.buildActivity(BmitoolActivity.class).setup().get();
        bmi.findViewById(R.id.rdbMale).performClick();
        type(bmi, R.id.txtAge, "30");
        type(bmi, R.id.txtHeightFt, "5");
        // A lone "." is no number, so the calculation is refused with the validity message and no
        // result is written.
        type(bmi, R.id.txtHeightInch, ".");
        type(bmi, R.id.txtWeight, "70");
        calculate(bmi, "Enter a valid height and weight.");
        assertEquals("", ((TextView) bmi.findViewById(R.id.txtResult)).getText().toString());

        // Up goes back to the tools screen, not to another BMI screen.
        bmi.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(bmi.isFinishing());
        // null means finishing started no new screen.
        assertNull(shadowOf(bmi).getNextStartedActivity());
    }
}
