/*
 * Lets the user pick the app language from a set of radio buttons and saves the choice before
 * returning to the home screen. onViewCreated binds one button per language, wires the listeners
 * and pre-checks the button for the stored language code. It then reads the languages resource
 * array. With any count but one it hides every button whose code the array lacks; with exactly one
 * entry it selects that language, saves it and opens home without waiting for input. The checked
 * listeners and selectLanguage all write selectedLanguage, which Accept passes to the settings
 * object.
 */
package settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.domain.Language;

import java.util.Arrays;
import java.util.List;

import ui.device.photo.DevicePhotoFragment;

public class LanguageFragment extends Fragment {

    static final String TAG = "x";

    private ImageView closeButton;
    private CardView acceptButton;

    private AppCompatRadioButton spanishCheck, englishCheck, arabicCheck, portugueseCheck, italianCheck, catalanCheck, frenchCheck, russianCheck, romanianCheck, germanCheck;

    /**
     * The last language chosen by a checked listener or by selectLanguage, holding a display name
     * and a code such as "French" and "fr"; null until one of them runs.
     */
    private Language selectedLanguage;

    private void onSpanishChecked(CompoundButton v, boolean isChecked){
        // Uncheck events are ignored, so selectedLanguage follows the button most recently
        // checked.
        if (isChecked){
            selectedLanguage = new Language("Spanish", "es");
        }
    }

    private void onEnglishChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            // English is stored as "en-us"; the resource array may list it as "en" or "en-us".
            selectedLanguage = new Language("English", "en-us");
        }
    }

    private void onCloseClick(View v){
        // Closing does not write selectedLanguage to the settings; only Accept and the
        // single-language path do.
        getParentFragmentManager().popBackStack();
    }

    private void onAcceptClick(View v){
        saveLanguageAndGoHome();
    }

    private void onArabicChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("Arabic", "ar");
        }
    }

    private void onPortugueseChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("Portuguese", "pt");
        }
    }

    private void onItalianChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("Italian", "it");
        }
    }

    private void onCatalanChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("Catalan", "ca");
        }
    }

    private void onFrenchChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("French", "fr");
        }
    }

    private void onRussianChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("Russian", "ru");
        }
    }

    private void onRomanianChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("Romanian", "ro");
        }
    }

    private void onGermanChecked(CompoundButton v, boolean isChecked){
        if (isChecked){
            selectedLanguage = new Language("German", "de");
        }
    }

    private void saveLanguageAndGoHome(){
        // Saves whatever selectedLanguage holds right now. It is still null if the stored code
        // matched no button and nothing has been checked.
        RenvaTroApplication.getSettings().setLanguage(selectedLanguage);
        Intent homeIntent = new Intent(requireContext(), HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing HomeActivity in the
        // task, so this screen does not stay stacked under the home screen.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    private void setListeners(){
        // Registered before selectDefaultLanguage runs, so its setChecked call also fires the
        // matching listener. Both write the same Language, so the result does not change.
        spanishCheck.setOnCheckedChangeListener(this::onSpanishChecked);
        englishCheck.setOnCheckedChangeListener(this::onEnglishChecked);
        arabicCheck.setOnCheckedChangeListener(this::onArabicChecked);
        portugueseCheck.setOnCheckedChangeListener(this::onPortugueseChecked);
        italianCheck.setOnCheckedChangeListener(this::onItalianChecked);
        catalanCheck.setOnCheckedChangeListener(this::onCatalanChecked);
        frenchCheck.setOnCheckedChangeListener(this::onFrenchChecked);
        russianCheck.setOnCheckedChangeListener(this::onRussianChecked);
        romanianCheck.setOnCheckedChangeListener(this::onRomanianChecked);
        germanCheck.setOnCheckedChangeListener(this::onGermanChecked);

        closeButton.setOnClickListener(this::onCloseClick);
        acceptButton.setOnClickListener(this::onAcceptClick);
    }

    /**
     * Each of the ten buttons is shown only when its code appears in the resource array; an empty
     * array hides all of them.
     */
    private void checkAvailableLanguages(List<String> availableLanguages){
        setLanguageVisibility(availableLanguages.contains("es"), spanishCheck);
        // English is offered for either "en" or "en-us", the same two codes selectLanguage
        // accepts.
        setLanguageVisibility(availableLanguages.contains("en") || availableLanguages.contains("en-us"), englishCheck);
        setLanguageVisibility(availableLanguages.contains("ar"), arabicCheck);
        setLanguageVisibility(availableLanguages.contains("pt"), portugueseCheck);
        setLanguageVisibility(availableLanguages.contains("it"), italianCheck);
        setLanguageVisibility(availableLanguages.contains("ca"), catalanCheck);
        setLanguageVisibility(availableLanguages.contains("fr"), frenchCheck);
        setLanguageVisibility(availableLanguages.contains("ru"), russianCheck);
        setLanguageVisibility(availableLanguages.contains("ro"), romanianCheck);
        setLanguageVisibility(availableLanguages.contains("de"), germanCheck);
    }

    private void setLanguageVisibility(Boolean visible, View view){
        // GONE also frees the button's space, so the remaining choices close up without gaps.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.tvTitle);
        closeButton = view.findViewById(R.id.btnCerrar);
        acceptButton = view.findViewById(R.id.btnAccept);

        spanishCheck = view.findViewById(R.id.checkSpanish);
        englishCheck = view.findViewById(R.id.checkInglish);
        arabicCheck = view.findViewById(R.id.checkArabic);
        portugueseCheck = view.findViewById(R.id.checkPortuguese);
        italianCheck = view.findViewById(R.id.checkItalian);
        catalanCheck = view.findViewById(R.id.checkCatalan);
        frenchCheck = view.findViewById(R.id.checkFrench);
        russianCheck = view.findViewById(R.id.checkRussian);
        romanianCheck = view.findViewById(R.id.checkRomanian);
        germanCheck = view.findViewById(R.id.checkGerman);

        String titleText = DevicePhotoFragment.capitalize(getString(R.string.language));

        // On the first view of an instance this is null, because every writer of selectedLanguage
        // runs later in this method. It is non-null only when the view is created again on the
        // same instance; that earlier choice is saved before the defaults are applied again.
        if (selectedLanguage != null){
            RenvaTroApplication.getSettings().setLanguage(selectedLanguage);
        }

        title.setText(titleText);
        setListeners();
        // Runs before any button is hidden, so a stored language missing from the array can still
        // be the selected one.
        selectDefaultLanguage();

        List<String> availableLanguages = Arrays.asList(getResources().getStringArray(R.array.languages));

        // Any count other than one, including zero, goes to filtering; a single entry skips the
        // screen.
        if (availableLanguages.size() != 1){
            checkAvailableLanguages(availableLanguages);
        } else {
            // The lone array entry overrides the stored code; for example, an array holding only
            // "de" saves German and goes home.
            selectLanguage(availableLanguages.get(0));
            saveLanguageAndGoHome();
        }
    }

    public void selectDefaultLanguage(){
        // A zero-length argument makes selectLanguage fall back to the stored code.
        selectLanguage("");
    }

    public void selectLanguage(String language){
        // The stored code is the fallback; a non-empty argument takes its place.
        String languageToSelect = RenvaTroApplication.getSettings().getLanguageCode();

        if (language.length() > 0){
            languageToSelect = language;
        }

        // Each branch sets the Language and checks its button. A code that matches no branch, such
        // as "ja", leaves selectedLanguage and every button as they were.
        if (languageToSelect.equals("es")){
            selectedLanguage = new Language("Spanish", "es");
            spanishCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("ar")){
            selectedLanguage = new Language("Arabic", "ar");
            arabicCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("it")){
            selectedLanguage = new Language("Italian", "it");
            italianCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("pt")){
            selectedLanguage = new Language("Portuguese", "pt");
            portugueseCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("ca")){
            selectedLanguage = new Language("Catalan", "ca");
            catalanCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("fr")){
            selectedLanguage = new Language("French", "fr");
            frenchCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("en-us") || languageToSelect.equals("en")){
            // Either code checks the one English button.
            selectedLanguage = new Language("English", "en-us");
            englishCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("ru")){
            selectedLanguage = new Language("Russian", "ru");
            russianCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("ro")){
            selectedLanguage = new Language("Romanian", "ro");
            romanianCheck.setChecked(true);
            return;
        } else if (languageToSelect.equals("de")){
            selectedLanguage = new Language("German", "de");
            germanCheck.setChecked(true);
            return;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_language, container, false);
    }

    public LanguageFragment() {
        // Required empty public constructor
    }
}
