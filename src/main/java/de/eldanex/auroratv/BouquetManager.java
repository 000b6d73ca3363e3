/*
 * Drives a menu-based editor for one profile's channel lists. Each pick reads or writes
 * BouquetStore for that profile, runs changed after every write, then reopens the main menu or the
 * list picker, keeping the user in a loop of menus. Menus shows option lists and AlertDialogs take
 * text input. The active supplier is checked again inside callbacks, so a choice arriving after it
 * turns false changes nothing.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class BouquetManager {
  /**
   * Callers treat the value passed to action as a zero-based index into options.
   */
  interface Menus { void open(String title, List<String> options, int selected, IntConsumer action); }
  final Activity activity; final BouquetStore store; final String profile;
  final List<String> available; final Runnable editor, changed;
  final Menus menus; final BooleanSupplier active;
  BouquetManager(Activity activity, BouquetStore store, String profile, List<String> available,
      Runnable editor, Menus menus, Runnable changed, BooleanSupplier active) {
    this.activity = activity; this.store = store; this.profile = profile;
    // The list is copied, so later changes to the caller's list do not reach this manager.
    this.available = new ArrayList<>(available); this.editor = editor;
    this.menus = menus; this.changed = changed; this.active = active;
  }
  private List<String> available() { return store.available(profile, available); }
  private String label(String bouquet) {
    // "Alle" and "Favoriten" get translated group names. Other lists show their stored label,
    // prefixed with the custom marker text when they are custom.
    return "Alle".equals(bouquet) || "Favoriten".equals(bouquet)
        ? AppText.group(bouquet)
        : (store.isCustom(profile, bouquet) ? AppText.text("ui.custom") : "")
            + store.label(profile, bouquet);
  }
  void open() {
    if (!active.getAsBoolean()) return;
    menus.open(AppText.text("ui.edit_channel_lists"), Arrays.asList(
        AppText.text("ui.start_list") + store.startLabel(profile),
        AppText.text("ui.sort_order") + modeLabel(),
        AppText.text("ui.order_channel_lists_assign_sections"),
        AppText.text("ui.create_custom_list_850ac5"),
        AppText.text("ui.edit_suggestions_channels_on_your_phone_or_pc")), 0, choice -> {
          if (!active.getAsBoolean()) return;
          // Indices follow the option list: 0 start list, 1 sort order, 2 list picker with nothing
          // preselected, 3 create a list, and 4 the external editor.
          if (choice == 0) start(); else if (choice == 1) sort();
          else if (choice == 2) editList(null); else if (choice == 3) name(null);
          else editor.run();
        });
  }
  String modeLabel() {
    String key;
    switch (store.mode(profile)) {
      case "manual": key = "ui.custom_order"; break;
      case "category": key = "ui.by_section"; break;
      case "alpha": key = "ui.alphabetical_a_z"; break;
      default: key = "ui.as_supplied_by_provider"; break;
    }
    return AppText.text(key);
  }
  private void start() {
    List<String> options = new ArrayList<>(Arrays.asList(
        AppText.text("ui.last_used_list"), "Alle", "Favoriten"));
    options.addAll(store.ordered(profile, available()));
    List<String> labels = new ArrayList<>();
    for (String option : options) labels.add(label(option));
    menus.open(AppText.text("ui.live_tv_start_list"), labels, 0, choice -> {
          if (!active.getAsBoolean()) return;
          // Index 0 ("last used") passes true with "Alle"; 1 and 2 are the fixed groups and later
          // indices are the ordered lists, e.g. choice 3 is the first list.
          store.setStart(profile, choice == 0, choice == 0 ? "Alle" : options.get(choice));
          changed.run(); open(); });
  }
  private void sort() {
    // This order must match the four labels below. An unknown stored mode gives indexOf -1, which
    // Math.max turns into preselecting the first entry.
    List<String> modes = Arrays.asList("provider", "alpha", "category", "manual");
    menus.open(AppText.text("ui.sort_channel_lists"), Arrays.asList(
        AppText.text("ui.as_supplied_by_provider"), AppText.text("ui.alphabetical_a_z"),
        AppText.text("ui.automatically_by_section"), AppText.text("ui.custom_order")),
        Math.max(0, modes.indexOf(store.mode(profile))), choice -> {
          if (!active.getAsBoolean()) return;
          store.setMode(profile, modes.get(choice)); changed.run(); open(); });
  }
  private void editList(String current) {
    if (!active.getAsBoolean()) return;
    List<String> ordered = store.ordered(profile, available());
    if (ordered.isEmpty()) {
      Toast.makeText(activity, AppText.text("ui.no_live_tv_bouquets_available"), Toast.LENGTH_LONG).show();
      open(); return;
    }
    List<String> labels = new ArrayList<>();
    for (String bouquet : ordered) labels.add(label(bouquet) + " · "
        + AppText.category(store.category(profile, bouquet)));
    // current only drives preselection, so null or a list no longer present falls back to index 0.
    menus.open(AppText.text("ui.select_channel_list"), labels,
        Math.max(0, ordered.indexOf(current)), choice -> edit(ordered.get(choice)));
  }
  /**
   * A null bouquet creates a custom list and anything else renames it. A bad name throws
   * IllegalArgumentException from the store; its message is shown, and the dialog reopens with the
   * stored label or an empty field.
   */
  private void name(String bouquet) {
    EditText input = new EditText(activity); input.setSingleLine();
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
    if (bouquet != null) input.setText(store.label(profile, bouquet));
    new AlertDialog.Builder(activity)
        .setTitle(AppText.text(bouquet == null ? "ui.create_custom_list" : "ui.rename_custom_list"))
        .setView(input)
        .setPositiveButton(AppText.text("ui.save"), (dialog, button) -> {
          if (!active.getAsBoolean()) return;
          try {
            if (bouquet == null) store.createCustom(profile, input.getText().toString());
            else store.renameCustom(profile, bouquet, input.getText().toString());
            changed.run(); open();
          } catch (IllegalArgumentException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            name(bouquet);
          }
        })
        .setNegativeButton(AppText.text("common.cancel"), null).show();
  }
  private void edit(String bouquet) {
    if (!active.getAsBoolean()) return;
    // Entries 0 to 6 are shared, while 7 (rename) and 8 (delete) exist only for custom lists.
    // Index 6 falls through to the final else and returns to the list picker.
    List<String> items = new ArrayList<>(Arrays.asList(
        AppText.text("ui.move_up_one_position"),
        AppText.text("ui.move_down_one_position"), AppText.text("ui.move_to_start"),
        AppText.text("ui.move_to_end"), AppText.text("ui.section_cac29a") + AppText.category(
            store.category(profile, bouquet)), AppText.text("ui.use_as_fixed_start_list"),
        AppText.text("ui.back_to_list_overview")));
    if (store.isCustom(profile, bouquet)) {
      items.add(AppText.text("ui.rename_custom_list"));
      items.add(AppText.text("ui.delete_custom_list"));
    }
    menus.open(label(bouquet), items, 0, choice -> {
      if (!active.getAsBoolean()) return;
      // Indices 0-3 map to move offsets -1, +1, Integer.MIN_VALUE and Integer.MAX_VALUE, the
      // extremes standing for start and end. The picker then reopens on the same list.
      if (choice < 4) { store.move(profile, available(), bouquet,
          new int[]{-1, 1, Integer.MIN_VALUE, Integer.MAX_VALUE}[choice]); changed.run(); editList(bouquet); }
      else if (choice == 4) category(bouquet);
      else if (choice == 5) { store.setStart(profile, false, bouquet); changed.run(); editList(bouquet); }
      else if (choice == 7) name(bouquet);
      else if (choice == 8) menus.open(AppText.text("ui.delete_only_the_custom_list_channels_are_preserved"),
          Arrays.asList(AppText.text("common.cancel"),
          AppText.text("ui.delete") + store.label(profile, bouquet)), 0, delete -> {
            // Deletion needs this second menu; only index 1 deletes, and index 0 does nothing.
            if (delete == 1 && active.getAsBoolean()) { store.deleteCustom(profile, bouquet);
            changed.run(); open(); } });
      else editList(bouquet);
    });
  }
  /**
   * Options are one auto-detect entry, each built-in section, then one custom entry. With three
   * built-ins the list has five items: choice 2 assigns builtIn.get(1) and choice 4 opens the text
   * dialog.
   */
  private void category(String bouquet) {
    List<String> builtIn = store.categories(profile);
    List<String> options = new ArrayList<>();
    // The auto entry shows what BouquetCategory.detect finds for the current label, but picking it
    // stores null rather than that value.
    options.add(AppText.text("ui.detect_automatically")
        + AppText.category(BouquetCategory.detect(store.label(profile, bouquet))));
    for (String category : builtIn) options.add(AppText.category(category));
    options.add(AppText.text("ui.custom_section"));
    menus.open(AppText.text("ui.assign_section"), options, 0, choice -> {
          if (!active.getAsBoolean()) return;
          if (choice == options.size() - 1) {
            EditText input = new EditText(activity); input.setSingleLine();
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            new AlertDialog.Builder(activity).setTitle(AppText.text("ui.custom_section_2ef342")).setView(input)
                .setPositiveButton(AppText.text("ui.save"), (dialog, button) -> {
                  if (!active.getAsBoolean()) return;
                  String value = input.getText().toString().trim();
                  // Blank input (trimmed, so spaces only count as blank) and Cancel both return to
                  // the section menu.
                  if (value.isEmpty()) {
                    Toast.makeText(activity, AppText.text("ui.please_enter_a_name"),
                        Toast.LENGTH_LONG).show(); category(bouquet); return;
                  }
                  store.assign(profile, bouquet, value);
                  changed.run(); editList(bouquet); })
                .setNegativeButton(AppText.text("common.cancel"),
                    (dialog, button) -> category(bouquet)).show();
            return;
          }
          store.assign(profile, bouquet, choice == 0 ? null : builtIn.get(choice - 1));
          changed.run(); editList(bouquet); });
  }
}
