package chen.jinhua.logo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import chen.jinhua.Phone;
import chen.jinhua.ThreeMouseBaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp("a1b2c3d4e5f60718", true);
    }

    @Test
    public void splashShowsTheNameInKaiti() throws Exception {
        TextView name = Phone.launch().findViewById(R.id.logo_name);
        assertEquals("三鼠宝宝古诗词", name.getText().toString());
        assertEquals("fonts/kaiti.ttf", shadowOf(name.getTypeface()).getFontDescription().getFamilyName());
    }
}
