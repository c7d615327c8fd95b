/*
 * Shows a preference screen built from R.xml.pref. Clicking the "dialog_miband_id" entry opens a
 * single-choice dialog of band names taken from the launching intent's "mibands" extra. The chosen
 * name is saved under "miband" in the default shared preferences. When no band has been saved yet,
 * the code shows only a toast and no dialog.
 */
package com.weldebex.app.vibrometronome;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.Arrays;

public class MibandSetingsActivity extends AppCompatActivity {
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miband_setings);
        intent = getIntent();
        getFragmentManager().beginTransaction().add(R.id.prefs_content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref);

            findPreference("dialog_miband_id").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The launching intent must carry this extra. Without it the array is null,
                    // and Arrays.asList below throws.
                    final String[] mibands = getActivity().getIntent().getStringArrayExtra("mibands");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String selectedMiband = sharedPreferences.getString("miband", "");
                    // The dialog appears only once a band name has been saved; the empty default
                    // means none has.
                    if(!selectedMiband.isEmpty()){
                        // Yields -1 when the saved name is not in the list, and a checked index of
                        // -1 shows the dialog with no row preselected.
                        int checkedItem = Arrays.asList(mibands).indexOf(selectedMiband);
                        // Создаем билдер
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                        // Заголовок
                        adb.setTitle(R.string.seliect_miband);

                        adb.setSingleChoiceItems(mibands, checkedItem,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // commit writes the choice at once. The listener does not
                                        // dismiss the dialog, so it stays open after a selection.
                                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("miband", mibands[which]).commit();
                                        // Выводим сообщение
                                        Toast.makeText(getActivity(),
                                                "Selected " + mibands[which],
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });


                        // Показываем
                        adb.show();
                    }else {
                        // Выводим сообщение
                        Toast.makeText(getActivity(), R.string.launch_Mi_Fit,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Returning false reports the click as not handled, so the preference's
                    // default click handling still runs.
                    return false;
                }
            });

        }
    }
}
