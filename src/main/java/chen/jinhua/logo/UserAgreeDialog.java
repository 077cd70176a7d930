/*
 * Shows the bundled user agreement page in a WebView inside a themed dialog, with agree and
 * decline buttons. Agreeing calls onAgree and closes the dialog; declining calls onDecline and
 * then ends the whole process with System.exit. setListener must be called before either button is
 * pressed, or the click throws a NullPointerException.
 */
package chen.jinhua.logo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import chen.jinhua.ThreeMouseBaby.R;

public class UserAgreeDialog extends Dialog {

    private AgreeListener listener;

    public interface AgreeListener {
        void onAgree();

        void onDecline();
    }

    public UserAgreeDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_useragree);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/user.html");
        findViewById(R.id.yesbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAgree();
                cancel();
            }
        });
        findViewById(R.id.nobutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDecline();
                System.exit(0);
            }
        });
    }

    public void setListener(AgreeListener listener) {
        this.listener = listener;
    }

}
