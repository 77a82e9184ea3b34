/*
 * Builds the keyboard settings screen. onCreate reads the stored values from the app's private
 * SharedPreferences file, named after the package, and sets the radio groups, spinners and
 * checkboxes to match. It then attaches listeners that write each change straight back to that
 * file. The three listener classes share one pattern: map a click or selection to a preference
 * key, optionally show or hide dependent views, then commit. A user word list is loaded from the
 * space-separated "userDict" string, edited through the add and remove buttons with the selected
 * row kept in replace_idx, and written back on a background thread by saveWordList.
 */
package com.rallenex.m8;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends Activity {
	/**
	 * Name of the SharedPreferences file used by every listener and by saveWordList; assigned in
	 * onCreate before any listener can run.
	 */
	private String packageName = "";
	ArrayAdapter<String> adapter;
	/**
	 * Backing list of the word ListView, in the order saved to "userDict"; changes must be
	 * followed by adapter.notifyDataSetChanged().
	 */
	private ArrayList<String> wordList = new ArrayList<String>();
	private String oldWord = "";
	private List<String> fontSizeTitle = new ArrayList<String>();
	private List<String> imesize_list = new ArrayList<String>();
	private List<String> m8kbpos = new ArrayList<String>();
	private List<String> m15kbpos = new ArrayList<String>();
	/**
	 * Shown in the version label; replaced by the package's versionName when the lookup succeeds,
	 * otherwise this default stays.
	 */
	private String version = "2.00 (2021112901)";
	/**
	 * Index of the word row picked for editing, or -1 when none is picked; set by a row click and
	 * reset by the add and remove buttons.
	 */
	private int replace_idx = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setting);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		} catch (Exception x) {}

		packageName = getApplicationContext().getPackageName();
		ListView wordListView = (ListView) findViewById(R.id.wordList);
		SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
		
		String userDict = settings.getString("userDict", "");
		int imePos = settings.getInt("imePosition", 0);
		// Stored sizes are percentages from 60 to 95 in steps of 5, turned into a spinner index:
		// the default 75 gives (75 - 60) / 5 = 3, the fourth entry "75%".
		int smallIMESz = (settings.getInt("smallime_size", 75) - 60) / 5;
		int m15imePos = settings.getInt("m15imePosition", 0);
		int m15IMESz = (settings.getInt("m15ime_size", 75) - 60) / 5;
		int colorTheme = settings.getInt("colorDayTheme", 0);
		int nightColorTheme = settings.getInt("colorNightTheme", 0);
		boolean autoThemeSwitch = settings.getBoolean("daynight_switch", false);
		boolean new_m15_keys = settings.getBoolean("new_m15", false);
		boolean keep_toggle_key = settings.getBoolean("keep_toggle_key", false);
		boolean tapFullStop = settings.getBoolean("tapFullStop", true);
		boolean chineseSym = settings.getBoolean("chineseFWSymbol", false);
		boolean vibrate = settings.getBoolean("Vibrate", true);
		boolean sound = settings.getBoolean("SoundOn", true);
		boolean capLockLongPress = settings.getBoolean("capLockLongPress", false);
		boolean strongEffect = settings.getBoolean("strongEffect", false);
		boolean auto_lc_words = settings.getBoolean("auto_lc_words", true);
		boolean chineseEngMerge = settings.getBoolean("ChineseEnglishMerge", false);
		boolean always_use_candidate = settings.getBoolean("always_on_candidate", false);
		boolean hide_candidate_arrows = settings.getBoolean("hide_candidate_arrows", false);
		boolean no_auto_num_backtrack = settings.getBoolean("no_auto_back_numpad", false);

		RadioGroup rb_group = (RadioGroup)this.findViewById(R.id.keyboardColour);
		// The night theme group and the day label are shown only when automatic day/night
		// switching is on; otherwise they keep their layout visibility.
		if (autoThemeSwitch) {
			this.findViewById(R.id.nightkeyboardColour).setVisibility(View.VISIBLE);
			this.findViewById(R.id.kbcolor_lbl_day).setVisibility(View.VISIBLE);
		}
		// Theme numbers 0 to 7 pick the buttons in the same order as the resIds array in
		// setupColorThemeSelect; any other value leaves the group unchecked.
		switch (colorTheme) {
		case 0:
			rb_group.check(R.id.darkColor);
			break;
		case 1:
			rb_group.check(R.id.lightColor);
			break;
		case 2:
			rb_group.check(R.id.redColor);
			break;
		case 3:
			rb_group.check(R.id.greenColor);
			break;
		case 4:
			rb_group.check(R.id.blueColor);
			break;
		case 5:
			rb_group.check(R.id.darkRedColor);
			break;
		case 6:
			rb_group.check(R.id.darkGreenColor);
			break;
		case 7:
			rb_group.check(R.id.darkBlueColor);
			break;
		default:
			break;
		}

		rb_group = (RadioGroup)this.findViewById(R.id.nightkeyboardColour);
		switch (nightColorTheme) {
		case 0:
			rb_group.check(R.id.ndarkColor);
			break;
		case 1:
			rb_group.check(R.id.nlightColor);
			break;
		case 2:
			rb_group.check(R.id.nredColor);
			break;
		case 3:
			rb_group.check(R.id.ngreenColor);
			break;
		case 4:
			rb_group.check(R.id.nblueColor);
			break;
		case 5:
			rb_group.check(R.id.ndarkRedColor);
			break;
		case 6:
			rb_group.check(R.id.ndarkGreenColor);
			break;
		case 7:
			rb_group.check(R.id.ndarkBlueColor);
			break;
		default:
			break;
		}
		setupColorThemeSelect();
		m8kbpos.add(getString(R.string.posFull));
		m8kbpos.add(getString(R.string.posLeft));
		m8kbpos.add(getString(R.string.posRight));
		// Only two fixed English entries, so the stored m15 position is index 0 or 1.
		m15kbpos.add("Full Screen");
		m15kbpos.add("Center");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, m8kbpos);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        ((Spinner)findViewById(R.id.m8_keybd_pos)).setAdapter(dataAdapter);
        ((Spinner)findViewById(R.id.m8_keybd_pos)).setSelection(imePos);
		// A non-full position needs the size spinner, matching what the listener does on later
		// changes.
		if (imePos != 0) {
			this.findViewById(R.id.ime_size_entry).setVisibility(View.VISIBLE);
		}
		List<String> m8ctrlList = new ArrayList<String>();
		// Control entry "!<id>:0": the size row is hidden at position 0 and shown at any other
		// position.
		m8ctrlList.add("!"+R.id.ime_size_entry+":0");
        ((Spinner)findViewById(R.id.m8_keybd_pos)).setOnItemSelectedListener(new onSpinnerChange("imePosition",m8ctrlList));

        // Eight sizes, 60 to 95 step 5, kept index-aligned with the imesize_list labels so the
        // listener saves the percentage rather than the index.
        int[] imeSizes = new int[8];
        int idx = 0;
		for (int i = 60; i <= 95; i+=5) {
			imesize_list.add(Integer.toString(i)+"%");
			imeSizes[idx] = i;
			idx += 1;
		}
		dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, imesize_list);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		((Spinner)findViewById(R.id.smallime_size)).setAdapter(dataAdapter);
		((Spinner)findViewById(R.id.smallime_size)).setSelection(smallIMESz);
		((Spinner)findViewById(R.id.smallime_size)).setOnItemSelectedListener(new onSpinnerChange("smallime_size", imeSizes));

		dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, m15kbpos);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        ((Spinner)findViewById(R.id.m15_keybd_pos)).setAdapter(dataAdapter);
        ((Spinner)findViewById(R.id.m15_keybd_pos)).setSelection(m15imePos);
		if (m15imePos != 0) {
			this.findViewById(R.id.m15_ime_size_entry).setVisibility(View.VISIBLE);
		}
		List<String> m15ctrlList = new ArrayList<String>();
		m15ctrlList.add("!"+R.id.m15_ime_size_entry+":0");
		((Spinner)findViewById(R.id.m15_keybd_pos)).setOnItemSelectedListener(new onSpinnerChange("m15imePosition",m15ctrlList));

		dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, imesize_list);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		((Spinner)findViewById(R.id.m15_ime_size)).setAdapter(dataAdapter);
		((Spinner)findViewById(R.id.m15_ime_size)).setSelection(m15IMESz);
		((Spinner)findViewById(R.id.m15_ime_size)).setOnItemSelectedListener(new onSpinnerChange("m15ime_size", imeSizes));

		CheckBox cb = (CheckBox) findViewById(R.id.chkNewLayout);
		cb.setChecked(new_m15_keys);
		cb.setOnClickListener(new onCheckBoxChange("new_m15", new int[] { R.id.chkKeepToogleKey}, new int[] { R.id.chkFullStop}));
		
		cb = (CheckBox) findViewById(R.id.chkKeepToogleKey);
		cb.setChecked(keep_toggle_key);
		if (new_m15_keys) {
			cb.setVisibility(View.VISIBLE);
		}
		cb.setOnClickListener(new onCheckBoxChange("keep_toggle_key"));

		cb = (CheckBox) findViewById(R.id.chkNoAutoNumBack);
		cb.setChecked(no_auto_num_backtrack);
		cb.setOnClickListener(new onCheckBoxChange("no_auto_back_numpad"));

		cb = (CheckBox) findViewById(R.id.chkFullStop);
		cb.setChecked(tapFullStop);
		if (new_m15_keys) {
			cb.setVisibility(View.GONE);
		}
		cb.setOnClickListener(new onCheckBoxChange("tapFullStop"));

		// setChecked called from code does not fire an OnClickListener, so setting the listener
		// first does not write anything back.
		cb = (CheckBox) findViewById(R.id.chkChineseSym);
		cb.setOnClickListener(new onCheckBoxChange("chineseFWSymbol"));
		cb.setChecked(chineseSym);

		cb = (CheckBox) findViewById(R.id.chkVibrate);
		cb.setOnClickListener(new onCheckBoxChange("Vibrate"));
		cb.setChecked(vibrate);
		cb = (CheckBox) findViewById(R.id.chkSound);
		cb.setOnClickListener(new onCheckBoxChange("SoundOn"));
		cb.setChecked(sound);

		cb = (CheckBox) findViewById(R.id.chkCapLongPress);
		cb.setOnClickListener(new onCheckBoxChange("capLockLongPress"));
		cb.setChecked(capLockLongPress);

		cb = (CheckBox) findViewById(R.id.chkStrongEffect);
		cb.setOnClickListener(new onCheckBoxChange("strongEffect"));
		cb.setChecked(strongEffect);

		cb = (CheckBox) findViewById(R.id.chkAutoLC);
		cb.setOnClickListener(new onCheckBoxChange("auto_lc_words"));
		cb.setChecked(auto_lc_words);

		cb = (CheckBox) findViewById(R.id.english_w_chinese);
		// The listener is attached only if the layout shows this box; a hidden box still reflects
		// the stored value but saves nothing.
		if (cb.getVisibility() == View.VISIBLE) {
			cb.setOnClickListener(new onCheckBoxChange("ChineseEnglishMerge"));
		}
		cb.setChecked(chineseEngMerge);

		cb = (CheckBox) findViewById(R.id.always_show_candidate);
		cb.setOnClickListener(new onCheckBoxChange("always_on_candidate"));
		cb.setChecked(always_use_candidate);

		cb = (CheckBox) findViewById(R.id.hide_candidate_arrows);
		cb.setOnClickListener(new onCheckBoxChange("hide_candidate_arrows"));
		cb.setChecked(hide_candidate_arrows);

		cb = (CheckBox) findViewById(R.id.day_night_switch);
		cb.setChecked(autoThemeSwitch);
		// Checking day/night switching reveals the night theme group and day label; unchecking
		// hides them.
		cb.setOnClickListener(new onCheckBoxChange("daynight_switch", new int[] { R.id.nightkeyboardColour, R.id.kbcolor_lbl_day}));

		String[] titles = new String[] { "Tiny", "Small", "Normal", "Big", "Large"};
		String[] zh_titles = new String[] { "最小", "小", "一般", "大", "最大"};
		String language = Locale.getDefault().getLanguage();
		// Font size titles are Chinese when the default locale language starts with "zh", English
		// otherwise; both arrays have five entries.
		if (!language.startsWith("zh")) {
			for (int i = 0; i < titles.length; i++)
				fontSizeTitle.add(titles[i]);
		} else {
			for (int i = 0; i < zh_titles.length; i++)
				fontSizeTitle.add(zh_titles[i]);
		}
		// One adapter feeds both the candidate font size and key height spinners; each saves the
		// raw index, default 2 ("Normal").
		dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, fontSizeTitle);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		((Spinner)findViewById(R.id.candidate_fontsize)).setAdapter(dataAdapter);
		((Spinner)findViewById(R.id.candidate_fontsize)).setSelection(settings.getInt("list_fontsize", 2));
		((Spinner)findViewById(R.id.candidate_fontsize)).setOnItemSelectedListener(new onSpinnerChange("list_fontsize"));
		
		((Spinner)findViewById(R.id.key_height_ratio)).setAdapter(dataAdapter);
		((Spinner)findViewById(R.id.key_height_ratio)).setSelection(settings.getInt("ime_key_height", 2));
		((Spinner)findViewById(R.id.key_height_ratio)).setOnItemSelectedListener(new onSpinnerChange("ime_key_height"));
		
		// Guarded because splitting an empty string gives one empty element, which would add a
		// blank row.
		if (userDict.length() > 0) {
			String[] words = userDict.split(" ");
			for (int i=0; i<words.length; i++) {
				wordList.add(words[i]);
			}
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wordList);
		wordListView.setAdapter(adapter);
		// Picking a row loads it into the edit field and remembers its index, so the next add
		// replaces it and the remove button can delete it.
		wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				EditText msgTextField = (EditText) findViewById(R.id.editWord);
				String word = wordList.get(position);
				msgTextField.setText(word);
				replace_idx = position;
				findViewById(R.id.removebutton).setVisibility(View.VISIBLE);
			}
		});	        

		Button button = (Button)findViewById(R.id.addbutton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText msgTextField = (EditText)findViewById(R.id.editWord);
				String s = msgTextField.getText().toString().trim();
				msgTextField.setText("");
				// Length is checked after trim but before inner spaces are removed, so "a b"
				// (three chars) passes here and becomes "ab".
				if (s.length() <= 2) return; // too short
        		// remove spaces/newlines
        		String n = s.replace(" ", "").replace("\n", "");
        		// A string that parses to a non-zero integer is rejected here; "0" or "00" fall
        		// through to the all-zeros test below.
        		boolean all_num = false;
        		try {
        			int ns = Integer.parseInt(n);
        			if (ns != 0)
        				all_num = true;
        		} catch (Exception e) {}
        		if (all_num) return;
        		// Builds a string of '0' characters as long as n, so any run of zeros is rejected.
        		String empty = new String (new char[n.length()]).replace("\0", "0");
        		if (n.equals(empty)) return;
        		// Only ASCII letters A–Z (0x41–0x5a) and a–z (0x61–0x7a) pass; one other character
        		// rejects the whole entry.
        		for (int i = 0; i < n.length(); i++) {
        			int c = n.codePointAt(i);
        			if ((c < 0x41) || ((c > 0x5a) && (c < 0x61)) || (c > 0x7a)) return; // non-accepted chars
        		}
				// Passing replace_idx makes insertWord drop the edited row before inserting, so
				// editing replaces rather than duplicates.
				insertWord(n, replace_idx);
				replace_idx = -1;
				findViewById(R.id.removebutton).setVisibility(View.GONE);
			}
		});

		button = (Button)findViewById(R.id.removebutton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText msgTextField = (EditText)findViewById(R.id.editWord);
				msgTextField.setText("");
				// With no row picked, only the edit field is cleared, yet the list is still saved.
				if (replace_idx != -1)
					wordList.remove(replace_idx);
				replace_idx = -1;
				v.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				// Saved on a separate thread; commit blocks until written.
				new Thread(new saveWordList()).start();
			}
		});
		((TextView)findViewById(R.id.version_number)).setText(version);
		// Scrolls back to the top half a second after creation, once the layout is in place.
		Handler uiHandler = new Handler();
		uiHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
				ScrollView scroll = (ScrollView)findViewById(R.id.container_scroll);
				scroll.scrollTo(0, 0);
	        }
	    }, 500);
	}

	private void setupColorThemeSelect() {
		// Index i pairs each day button with the night button at the same index in nightResIds.
		int[] resIds = new int[] {
			R.id.darkColor, R.id.lightColor,
			R.id.redColor, R.id.greenColor,
			R.id.blueColor, R.id.darkRedColor,
			R.id.darkGreenColor, R.id.darkBlueColor
		};
		int[] nightResIds = new int[] {
			R.id.ndarkColor, R.id.nlightColor,
			R.id.nredColor, R.id.ngreenColor,
			R.id.nblueColor, R.id.ndarkRedColor,
			R.id.ndarkGreenColor, R.id.ndarkBlueColor
		};
		for (int i = 0; i < 8; i++) {
			RadioButton rb = (RadioButton)findViewById(resIds[i]);
			rb.setOnClickListener(new onThemeClick("colorDayTheme", i, "colorNightTheme", nightResIds[i]));
		}
		for (int i = 0; i < 8; i++) {
			RadioButton rb = (RadioButton)findViewById(nightResIds[i]);
			rb.setOnClickListener(new onThemeClick("colorNightTheme", i));
		}
	}

	/**
	 * Inserts word in order unless a case-insensitive match exists; skip_i, if not -1, is removed
	 * first so an edited row is replaced.
	 */
	public void insertWord(String word, int skip_i) {
		if (skip_i != -1)
			wordList.remove(skip_i);
		// Insertion point: the first entry that compares greater than word. For [apple, cat],
		// "bird" gives i = 1, producing [apple, bird, cat].
		int i = -1;
		for (int j = 0; j < wordList.size(); j++) {
			if (wordList.get(j).equalsIgnoreCase(word)) { // word already in word list
				// An edited row that became a listed word is gone: the list and userDict show it.
				if (skip_i != -1) {
					adapter.notifyDataSetChanged();
					new Thread(new saveWordList()).start();
				}
				return;
			}
			// compareTo is case-sensitive, so capitalised words sort before all lowercase ones.
			if (i == -1 && wordList.get(j).compareTo(word) > 0) {
				i = j;
			}
		}
		// No greater entry means word sorts last, so it is appended.
		if (i != -1) {
			wordList.add(i, word);
		} else {
			wordList.add(word);
		}
		adapter.notifyDataSetChanged();
		new Thread(new saveWordList()).start();
	}

	/**
	 * Joins wordList with single spaces into "userDict", the format onCreate splits on load.
	 */
	private class saveWordList implements Runnable {
		public void run() {
			SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
	        SharedPreferences.Editor prefEditor = settings.edit();
			String word = "";
			for (int i = 0; i < wordList.size(); i++) {
				word += wordList.get(i)+" ";
			}
			prefEditor.putString("userDict", word.trim());
			// Marks the dictionary as changed for whatever code reads these preferences.
			prefEditor.putBoolean("userDictDirty", true);
			prefEditor.commit();
		}
	}

	/**
	 * Saves a theme index on radio click; day buttons also carry the night key and matching night
	 * button.
	 */
	private class onThemeClick implements View.OnClickListener {
		private String pref_name;
		private String alt_name = "";
		private int save_value;
		private int night_res_id = 0;

		public onThemeClick(String key, int value) {
			this.pref_name = key;
			this.save_value = value;
		}
		public onThemeClick(String key, int value, String alt_pref, int nightResId) {
			this.pref_name = key;
			this.alt_name = alt_pref;
			this.save_value = value;
			this.night_res_id = nightResId;
		}
		public void onClick(View v) {
			RadioButton rb = (RadioButton)v;
			// Only a click that leaves the button checked is saved.
			if (rb.isChecked()) {
				SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
		        SharedPreferences.Editor prefEditor = settings.edit();
				boolean daynight = settings.getBoolean("daynight_switch", false);
				// A day choice also checks the matching night button on screen.
				if (night_res_id != 0) {
					((RadioButton)findViewById(night_res_id)).setChecked(true);
				}
				prefEditor.putInt(pref_name, save_value);
				// With day/night switching on, the day choice is written to the night key too;
				// otherwise only the day key changes.
				if (daynight && !alt_name.isEmpty()) {
					prefEditor.putInt(alt_name,  save_value);
				}
		        prefEditor.commit();
			}
		}
	}

	/**
	 * Saves a checkbox as a boolean preference and toggles dependent views.
	 */
	private class onCheckBoxChange implements View.OnClickListener {
		private String pref_name;
		private int[] onoff_ids = null;
		private int[] offon_ids = null;

		public onCheckBoxChange(String key) {
			pref_name = key;
		}
		/**
		 * on = true makes the ids hide when checked; false makes them show when checked.
		 */
		public onCheckBoxChange(String key, int[] ids, boolean on) {
			pref_name = key;
			if (on) offon_ids = ids;
			else    onoff_ids = ids;
		}
		public onCheckBoxChange(String key, int[] ids) {
			pref_name = key;
			onoff_ids = ids;
		}
		public onCheckBoxChange(String key, int[] on_ids, int[] off_ids) {
			pref_name = key;
			onoff_ids = on_ids;
			offon_ids = off_ids;
		}
		public void onClick(View v) {
			CheckBox cb = (CheckBox)v;
			// onoff_ids are shown when checked and hidden when unchecked; offon_ids do the
			// opposite.
			if (onoff_ids != null) {
				for (int i = 0; i < onoff_ids.length; i++) {
					findViewById(onoff_ids[i]).setVisibility(cb.isChecked()?View.VISIBLE:View.GONE);
				}
			}
			if (offon_ids != null) {
				for (int i = 0; i < offon_ids.length; i++) {
					findViewById(offon_ids[i]).setVisibility(cb.isChecked()?View.GONE:View.VISIBLE);
				}
			}
			SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
	        SharedPreferences.Editor prefEditor = settings.edit();
	        prefEditor.putBoolean(pref_name, cb.isChecked());
	        prefEditor.commit();
		}
	}

	/**
	 * Saves a spinner selection as an int, either the position or a mapped value, and toggles
	 * views listed in control_list.
	 */
	private class onSpinnerChange implements AdapterView.OnItemSelectedListener{
		private String pref_name;
		private int[] sel_values = null;
		private List<String> control_list = null;
		
		public onSpinnerChange(String key) {
			pref_name = key;
		}
		public onSpinnerChange(String key, List<String> control) {
			pref_name = key;
			control_list = control;
		}
		public onSpinnerChange(String key, int[] values) {
			pref_name = key;
			sel_values = values;
		}
		public onSpinnerChange(String key, int[] values, List<String> control) {
			pref_name = key;
			sel_values = values;
			control_list = control;
		}

		/**
		 * Android may also deliver this for the initial selection, which writes back the value
		 * just loaded.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (control_list != null) {
				for (int i = 0; i < control_list.size(); i++) {
					// entry format: "[!]viewId:pos1,pos2,..." where '!' inverts the visibility
					String[] idopts = control_list.get(i).split(":");
					int id_num = 0;
					boolean reverse = false;
					// A leading '!' inverts the result, so the view is hidden at the listed
					// positions and shown at all others.
					if (idopts[0].charAt(0) == '!') {
						reverse = true;
						id_num = Integer.valueOf(idopts[0].substring(1));
					} else {
						id_num = Integer.valueOf(idopts[0]);
					}

					// Positions are comma separated; one match with pos is enough to trigger.
					String[] show_opts = idopts[1].split(",");
					boolean trigger = false;
					for (int j = 0; j < show_opts.length; j++) {
						if (Integer.valueOf(show_opts[j]) == pos) {
							trigger = true;
							break;
						}
					}
					if (trigger) {
						findViewById(id_num).setVisibility(reverse?View.GONE:View.VISIBLE);
					} else {
						findViewById(id_num).setVisibility(reverse?View.VISIBLE:View.GONE);
					}
				}
			}
			SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
	        SharedPreferences.Editor prefEditor = settings.edit();
			// With sel_values the stored number is the mapped value, e.g. position 3 saves 75;
			// without it the position itself is saved.
			if (sel_values != null) {
				prefEditor.putInt(pref_name, sel_values[pos]);
			} else {
		        prefEditor.putInt(pref_name, pos);
			}
	        prefEditor.commit();
		}
		
		public void onNothingSelected(AdapterView<?> parent) {}
	}
}
