/*
 * Registers the user in three steps on one screen: phone number, activation code, then display
 * name. Each Next click checks its field and sends one request notification through the facade.
 * The screen then waits until the core intro mediator calls the inner IntroMediator to move to the
 * next step or to show an error. IntroMediator is subscribed to the core mediator from onStart to
 * onStop. mActivationData is built at the code step, takes the user when the code is accepted, and
 * takes the name at the last step.
 */
package co.pridania.thebudapp.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.api.mediators.IIntroMediator;
import co.pridania.thebudapp.api.mediators.core.CoreIntroMediator;
import co.pridania.thebudapp.api.mediators.ui.UiProgressMediator;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.ActivationData;
import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.mediators.IActivationFlowMediator;

import java.util.regex.Pattern;

/**
 * Registration, the launcher: the phone number, then the activation code sent to it, then the
 * user's name. Each step goes to the SDK through its command; the core intro mediator moves the
 * screen on when the SDK answers, and shows its errors here. After the name the app moves on to
 * the groups list (or to creating a first group).
 */
public class RegisterActivity_v3 extends BaseActivity {
    /**
     * An optional leading plus and 6 to 15 digits, checked after spaces are removed; for example
     * "+12 345 678" becomes "+12345678", 8 digits, and passes.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^\\+?[0-9]{6,15}$");

    public enum Step {
        PHONE_NUMBER,
        ACTIVATION_CODE,
        NAME
    }

    /**
     * The step shown; only showStep changes it, and onNextClicked uses it to choose what to check
     * and send.
     */
    private Step mStep = Step.PHONE_NUMBER;
    private EditText mPhoneText;
    private EditText mCodeText;
    private EditText mNameText;
    private TextView mPromptText;
    private TextView mErrorText;
    private Button mNextButton;
    /**
     * Built when the code is sent; onCodeValid adds the user and the name step relies on that user
     * being set.
     */
    private ActivationData mActivationData;
    private IntroMediator mMediator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_v3);
        mPromptText = (TextView) findViewById(R.id.register_prompt);
        mPhoneText = (EditText) findViewById(R.id.register_phone);
        mCodeText = (EditText) findViewById(R.id.register_code);
        mNameText = (EditText) findViewById(R.id.register_name);
        mErrorText = (TextView) findViewById(R.id.register_error);
        mNextButton = (Button) findViewById(R.id.register_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        mMediator = new IntroMediator();
        showStep(Step.PHONE_NUMBER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen's mediator gets callbacks only while visible; the core mediator is looked up
        // from the facade each time.
        getCoreIntroMediator().subscribeToCallbacks(mMediator);
    }

    @Override
    protected void onStop() {
        getCoreIntroMediator().unsubscribeFromCallbacks(mMediator);
        super.onStop();
    }

    public Step getStep() {
        return mStep;
    }

    private CoreIntroMediator getCoreIntroMediator() {
        return (CoreIntroMediator) getFacade().retrieveMediator(IIntroMediator.NAME);
    }

    private void onNextClicked() {
        switch (mStep) {
            case PHONE_NUMBER:
                // Trimming and removing spaces gives the same number sent here and again with the
                // code.
                String phoneNumber = mPhoneText.getText().toString().trim().replace(" ", "");
                if (!PHONE_NUMBER.matcher(phoneNumber).matches()) {
                    showError(getString(R.string.register_invalid_phone_number));
                    return;
                }
                showError(null);
                getFacade().sendNotification("ActivationFlowSendCodeRequest", new PhoneNo(phoneNumber));
                break;
            case ACTIVATION_CODE:
                String code = mCodeText.getText().toString().trim();
                if (code.isEmpty()) {
                    showError(getString(R.string.register_empty_code));
                    return;
                }
                showError(null);
                // The phone number is read again from the field and normalized the same way,
                // because it isn't stored after the first step.
                mActivationData = new ActivationData(new PhoneNo(mPhoneText.getText().toString().trim().replace(" ", "")), code);
                getFacade().sendNotification("ActivationFlowActivateCodeRequest", mActivationData);
                break;
            case NAME:
                String name = mNameText.getText().toString().trim();
                if (name.isEmpty()) {
                    showError(getString(R.string.empty_user_name_error_message));
                    return;
                }
                showError(null);
                // The name is written into the user set by onCodeValid before the update request
                // goes out.
                mActivationData.getUser().setDisplayName(name);
                getFacade().sendNotification("ActivationFlowUpdateUserRequest", mActivationData);
                break;
            default:
                break;
        }
    }

    private void showStep(Step step) {
        mStep = step;
        // Only the field of the current step is visible.
        mPhoneText.setVisibility(step == Step.PHONE_NUMBER ? View.VISIBLE : View.GONE);
        mCodeText.setVisibility(step == Step.ACTIVATION_CODE ? View.VISIBLE : View.GONE);
        mNameText.setVisibility(step == Step.NAME ? View.VISIBLE : View.GONE);
        switch (step) {
            case PHONE_NUMBER:
                mPromptText.setText(R.string.register_phone_prompt);
                mNextButton.setText(R.string.register_send_code);
                break;
            case ACTIVATION_CODE:
                // The prompt shows the number as typed, trimmed but with its spaces kept.
                mPromptText.setText(getString(R.string.register_code_prompt, mPhoneText.getText().toString().trim()));
                mNextButton.setText(R.string.register_activate);
                break;
            case NAME:
                mPromptText.setText(R.string.register_name_prompt);
                mNextButton.setText(R.string.register_done);
                break;
            default:
                break;
        }
    }

    private void showError(String error) {
        mErrorText.setText(error);
        // A null or empty message hides the error line, which is how each step clears an old
        // error.
        mErrorText.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }

    /**
     * The screen's side of registration: the core intro mediator calls it.
     */
    private class IntroMediator extends UiProgressMediator implements IActivationFlowMediator {
        IntroMediator() {
            // The "Ui" suffix keeps its name apart from the core intro mediator registered under
            // IIntroMediator.NAME.
            super(IIntroMediator.NAME + "Ui", RegisterActivity_v3.this);
            initializeNotifier(Utils.FACADE_KEY);
        }

        @Override
        public void showPhoneNoScreen() {
            // Each callback switches to the UI thread before it touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStep(Step.PHONE_NUMBER);
                }
            });
        }

        @Override
        public void showActivationCodeScreen() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStep(Step.ACTIVATION_CODE);
                }
            });
        }

        @Override
        public void onCodeValid(final User user) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A user already on the activation data is kept; only a missing one is taken
                    // from the callback.
                    if (mActivationData.getUser() == null) {
                        mActivationData.setUser(user);
                    }
                    showStep(Step.NAME);
                }
            });
        }

        @Override
        public void actionDoneWithError(final String error) {
            super.actionDoneOk();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Known error types get their own messages: invalid number, wrong code,
                    // invalid name.
                    if (SdkExternalNotifications.SDK_SEND_ACTIVATION_CODE_INVALID_PHONE_NUMBER_ERROR_TYPE.equals(error)) {
                        showError(getString(R.string.register_invalid_phone_number));
                    } else if (SdkExternalNotifications.SDK_ACTIVATION_CODE_INVALID_ERROR_TYPE.equals(error)) {
                        showError(getString(R.string.register_wrong_code));
                    } else if (SdkExternalNotifications.SDK_USER_NAME_IS_NOT_VALID_ERROR_TYPE.equals(error)) {
                        showError(getString(R.string.user_name_not_valid_error_message));
                    } else {
                        // Any other error type ("Sdk...Type") is told as a failure, never by its name.
                        showError(TextUtils.isEmpty(error) || error.matches("Sdk\\w*Type") ? getString(R.string.register_request_failed) : error);
                    }
                }
            });
        }
    }
}
