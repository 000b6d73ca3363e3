/*
 * Serves the bouquet editor's JSON for one profile. read returns either one page of up to 100 live
 * channels for a group or search, together with the group menu and the profile's settings, or,
 * when smart is "1", one page of up to 50 channel suggestions. Changes happen in two steps.
 * prepare checks a request against the current view and revision and wraps the edit in a Change as
 * a Runnable. apply then checks the revision again while holding the settings lock and runs the
 * edit. Every response carries the view and revision it was built from, so clients must reload
 * after any change made elsewhere.
 */
package de.eldanex.auroratv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Paging and change requests for the bouquet editor. */
final class BouquetWeb {
    /**
     * profile is the key for every settings call, name is only sent back as "profile" in read
     * output, and view fingerprints the profile and catalogue pairing.
     */
    final String profile, name, view;
    final ChannelStore catalogue;
    final BouquetStore settings;

    BouquetWeb(String profile, String name, ChannelStore catalogue, BouquetStore settings) {
        this.profile = profile;
        this.name = name;
        this.catalogue = catalogue;
        this.settings = settings;
        // Hashing the catalogue name into view means a request built against another catalogue
        // fails prepare's view check, even if the revision matches.
        view = ChannelStore.seriesHash(profile + "|" + catalogue.name());
    }

    /**
     * The settings store filters the catalogue's live groups through available and then orders
     * them; the result feeds read's menu and move_group's ordering.
     */
    private List<String> groups() {
        return settings.ordered(profile, settings.available(profile, catalogue.groups("LIVE")));
    }

    /**
     * Accepts the pseudo-group "Alle", any current live catalogue group, or a custom list of this
     * profile; anything else means the client's list is stale.
     */
    private void validGroup(String group) throws SetupServer.InputException {
        if(group.equals("Alle") || catalogue.groups("LIVE").contains(group) || settings.isCustom(profile, group)) return;
        throw new SetupServer.InputException(AppText.text("ui.bouquet_no_longer_available_please_reload"));
    }

    private void ownGroup(String group) throws SetupServer.InputException {
        if(!settings.isCustom(profile, group)) throw new SetupServer.InputException(AppText.text("ui.please_select_a_custom_list"));
    }

    /**
     * Custom lists resolve their stored members, while catalogue groups select their live
     * channels; both are then arranged by the group's saved channel order, so read and prepare see
     * the same sequence.
     */
    private List<Channel> rows(String group) {
        var base = settings.isCustom(profile, group) ?
                catalogue.customLive(settings.members(profile, group)) : catalogue.select("LIVE", group, java.util.Collections.emptySet());
        return catalogue.arrangeLive(base, settings.channelOrder(profile, group), java.util.Collections.emptySet());
    }

    /**
     * A custom list is not a catalogue group, so it is searched across "Alle" and the hits are
     * then cut down to its members; results keep the saved order, like rows.
     */
    private List<Channel> search(String group, String query) throws Exception {
        List<Channel> found =
                catalogue.search("LIVE", settings.isCustom(profile, group) ? "Alle" : group,
                        java.util.Collections.emptySet(), query);
        if(settings.isCustom(profile, group))
            found = catalogue.onlyLiveMembers(found, new HashSet<>(settings.members(profile, group)));
        return catalogue.arrangeLive(found, settings.channelOrder(profile, group),
                java.util.Collections.emptySet());
    }

    /**
     * Compares the client's or captured revision with the store's current one, and signals a
     * conflict on any mismatch.
     */
    private void unchanged(long revision) throws SetupServer.ConflictException {
        if(revision != settings.revision(profile))
            throw new SetupServer.ConflictException(AppText.text("ui.the_list_has_changed_please_reload"));
    }

    String read(Map<String, String> input) throws Exception {
        if("1".equals(input.get("smart"))) return suggestions(input);
        // The revision is captured before any data is gathered, so the final unchanged check
        // catches edits made while the page was being built.
        long stamp = settings.revision(profile);
        String group = input.getOrDefault("group", "Alle");
        validGroup(group);
        int page = page(input);
        String query = input.getOrDefault("q", "").trim();
        if(query.length() > 120) throw new SetupServer.InputException(AppText.text("ui.search_term_too_long"));
        List<Channel> rows = query.isEmpty() ? rows(group) : search(group, query);
        // Clamps the page to the last one: 250 rows give (249)/100 = 2, so page 5 becomes 2. With
        // no rows, (-1)/100 truncates to 0, so page 0 is returned.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / 100));
        JSONArray channels = new JSONArray(), menu = new JSONArray();
        Set<String> hidden = settings.hidden(profile);
        // Maps each channel id to every custom list key that contains it, so a channel in two
        // lists reports both in its "lists" array.
        Map<String, List<String>> assigned = new HashMap<>();
        for(String list : settings.customKeys(profile))
            for(String id : settings.members(profile, list))
                assigned.computeIfAbsent(id, ignored -> new ArrayList<>()).add(list);
        // Page p covers indices p*100 up to (p+1)*100 - 1; for example, page 1 is rows 100 to 199,
        // cut short at the end of the list.
        for(int index = page * 100; index < Math.min(rows.size(), (page + 1) * 100); index++) {
            Channel row = rows.get(index);
            // Rows are identified by the hash of Channel.key, the same id used by the hidden set,
            // list members and prepare's checks.
            String id = ChannelStore.seriesHash(row.key());
            channels.put(new JSONObject().put("id", id).put("name", row.name)
                    .put("hidden", hidden.contains(id))
                    .put("lists", new JSONArray(assigned.getOrDefault(id, java.util.Collections.emptyList()))));
        }
        for(String key : groups())
            menu.put(new JSONObject().put("key", key).put("name", settings.label(profile, key))
                    .put("custom", settings.isCustom(profile, key))
                    .put("memberCount", settings.members(profile, key).size())
                    .put("category", settings.category(profile, key))
                    .put("automatic", settings.automaticCategory(profile, key)));
        JSONObject state = new JSONObject().put("version", 2).put("view", view).put("revision", stamp)
                .put("profile", this.name).put("mode", settings.mode(profile)).put("start", settings.startValue(profile))
                .put("startMode", settings.startMode(profile)).put("groups", menu)
                .put("categories", new JSONArray(settings.categories(profile)))
                .put("group", group)
                .put("query", query).put("page", page).put("total", rows.size()).put("channels", channels);
        // If the revision moved during the build, the state is thrown away with a conflict rather
        // than returned as a mix of old and new data.
        unchanged(stamp);
        return state.toString();
    }

    /**
     * A missing page means 0 and a negative page is raised to 0, for example "-3" gives 0.
     * Non-numeric text becomes an input error.
     */
    private int page(Map<String, String> input) throws SetupServer.InputException {
        try { return Math.max(0, Integer.parseInt(input.getOrDefault("page", "0"))); }
        catch(Exception exception) { throw new SetupServer.InputException(AppText.text("ui.invalid_page")); }
    }

    /**
     * Union of all custom list members; a channel already in any list is not offered as a
     * suggestion.
     */
    private Set<String> assigned() {
        Set<String> result = new HashSet<>();
        for(String list : settings.customKeys(profile)) result.addAll(settings.members(profile, list));
        return result;
    }

    private String suggestions(Map<String, String> input) throws Exception {
        long stamp = settings.revision(profile); int page = page(input);
        Set<String> assigned = assigned(), hidden = settings.hidden(profile),
                dismissed = settings.dismissed(profile), seen = new HashSet<>();
        List<JSONObject> result = new ArrayList<>(); int unknown = 0;
        // Scans every live channel. seen drops repeated ids, and channels already in a list,
        // hidden or dismissed are skipped.
        for(Channel channel : catalogue.select("LIVE", "Alle", java.util.Collections.emptySet())) {
            // The scan can be long, so an interrupted thread stops it with InterruptedIOException
            // instead of finishing.
            if(Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
            String id = ChannelStore.seriesHash(channel.key());
            if(!seen.add(id) || assigned.contains(id) || hidden.contains(id) || dismissed.contains(id)) continue;
            ChannelSuggestions.Prediction hint = ChannelSuggestions.predict(channel);
            // Channels that ChannelSuggestions cannot place are only counted and reported as
            // "unknown".
            if(hint == null) { unknown++; continue; }
            result.add(new JSONObject().put("id", id).put("name", channel.name)
                    .put("target", hint.target).put("reason", AppText.text(hint.reason))
                    .put("certain", hint.certain));
        }
        // 50 items per page: 120 results give (119)/50 = 2, so pages 0 to 2 exist and higher
        // requests are clamped to 2.
        int pages = Math.max(0, (result.size() - 1) / 50); page = Math.min(page, pages);
        JSONArray out = new JSONArray(); int end = Math.min(result.size(), (page + 1) * 50);
        for(int index = page * 50; index < end; index++) out.put(result.get(index));
        unchanged(stamp);
        return new JSONObject().put("view", view).put("revision", stamp).put("page", page)
                .put("total", result.size()).put("unknown", unknown).put("dismissed", dismissed.size())
                .put("items", out).toString();
    }

    /**
     * Turns the store's name check failure into an input error that carries the store's own
     * message.
     */
    private String validName(String value) throws SetupServer.InputException {
        try { return BouquetStore.validName(value); }
        catch(IllegalArgumentException exception) { throw new SetupServer.InputException(exception.getMessage()); }
    }

    Change prepare(String body) throws Exception {
        JSONObject request = new JSONObject(body);
        if(!view.equals(request.optString("view"))) throw new SetupServer.ConflictException(AppText.text("playlist.the_playlist_has_changed_please_reload"));
        if(!request.has("revision")) throw new SetupServer.InputException(AppText.text("ui.list_revision_missing_please_reload"));
        // A stale revision is rejected now, and apply checks it again just before the edit runs.
        long revision = request.getLong("revision"); unchanged(revision);
        String action = request.optString("action"), group = request.optString("group", "Alle"); validGroup(group);
        // Each branch only validates and captures an edit in apply; settings are not changed until
        // apply(Change) runs it.
        Runnable apply;
        switch(action) {
            case "visibility", "move_channel" -> {
                // ids is taken from the order the client saw, and move_channel hands that list to
                // moveChannel as its reference sequence.
                List<String> ids = catalogue.liveIdentities(rows(group)); String id = request.getString("id");
                if(!ids.contains(id)) throw new SetupServer.InputException(AppText.text("ui.channel_no_longer_in_this_list_please_reload"));
                if(action.equals("visibility")) {
                    // Requires a real JSON boolean, so a string such as "true" is rejected instead
                    // of being coerced.
                    if(!(request.get("hidden") instanceof Boolean)) throw new SetupServer.InputException(AppText.text("ui.invalid_visibility"));
                    boolean hidden = request.getBoolean("hidden"); apply = () -> settings.hide(profile, id, hidden);
                }
                else {
                    // With before set, the channel moves in front of that channel. Otherwise delta
                    // must be -1 or 1, and a missing delta reads as 0 and is rejected.
                    String before = request.optString("before"); int delta = request.optInt("delta");
                    if(!before.isEmpty() && !ids.contains(before)) throw new SetupServer.InputException(AppText.text("ui.target_channel_no_longer_available"));
                    if(before.isEmpty() && delta != -1 && delta != 1) throw new SetupServer.InputException(AppText.text("ui.invalid_direction"));
                    apply = () -> settings.moveChannel(profile, group, ids, id, before.isEmpty() ? null : before, delta);
                }
            }
            case "move_group" -> {
                // The "Alle" pseudo-group has no place in the order. The ordered group list is
                // captured here and handed to the move.
                if(group.equals("Alle")) throw new SetupServer.InputException(AppText.text("ui.please_select_a_bouquet")); List<String> groups = groups();
                String before = request.optString("before"); int delta = request.optInt("delta");
                if(!before.isEmpty()) {
                    validGroup(before); if(before.equals("Alle")) throw new SetupServer.InputException(AppText.text("ui.invalid_destination"));
                    apply = () -> settings.moveBefore(profile, groups, group, before);
                }
                else { if(delta != -1 && delta != 1) throw new SetupServer.InputException(AppText.text("ui.invalid_direction"));
                    apply = () -> settings.move(profile, groups, group, delta); }
            }
            case "reset_order" -> apply = () -> settings.resetChannels(profile, group);
            case "smart_dismiss", "smart_accept" -> {
                // Batch size matches the 50-item suggestion page.
                JSONArray requested = request.getJSONArray("items"); if(requested.length() < 1 || requested.length() > 50) throw new SetupServer.InputException(AppText.text("ui.please_select_1_50_suggestions"));
                // Keeps the first channel per hashed id, matching the de-duplication that
                // suggestions applies.
                Map<String, Channel> livePool = new HashMap<>(); for(Channel channel : catalogue.select("LIVE", "Alle", java.util.Collections.emptySet())) livePool.putIfAbsent(ChannelStore.seriesHash(channel.key()), channel);
                Set<String> assigned = assigned(), hidden = settings.hidden(profile), dismissed = settings.dismissed(profile), seen = new HashSet<>(), created = new HashSet<>(); Map<String, String> assignments = new LinkedHashMap<>();
                for(int index = 0; index < requested.length(); index++) {
                    JSONObject item = requested.getJSONObject(index); String id = item.getString("id"); Channel channel = livePool.get(id);
                    // Each item is checked again with the same filters suggestions used. An id
                    // that appears twice in one request also fails, because seen.add returns
                    // false.
                    if(channel == null || !seen.add(id) || assigned.contains(id) || hidden.contains(id) || dismissed.contains(id) || ChannelSuggestions.predict(channel) == null) throw new SetupServer.InputException(AppText.text("ui.suggestion_no_longer_available_please_reload"));
                    // New target names are stored lower-cased, so names that differ only in case
                    // count once toward the list limit.
                    if(action.equals("smart_accept")) { String target = validName(item.getString("target")); if(settings.findCustom(profile, target).isEmpty()) created.add(target.toLowerCase(java.util.Locale.ROOT)); assignments.put(id, target); }
                }
                // For example, 126 existing lists plus 3 new names gives 129, which is rejected
                // before anything is changed.
                if(settings.customKeys(profile).size() + created.size() > 128) throw new SetupServer.InputException(AppText.text("ui.a_maximum_of_128_custom_lists_is_supported"));
                // At apply time each target is looked up again and created only if still missing,
                // so the first accepted item creates a new list and later items reuse it.
                apply = () -> { if(action.equals("smart_dismiss")) { for(String id : seen) settings.dismiss(profile, id); }
                    else for(Map.Entry<String, String> assignment : assignments.entrySet()) { String list = settings.findCustom(profile, assignment.getValue()); if(list.isEmpty()) list = settings.createCustom(profile, assignment.getValue()); settings.addMember(profile, list, assignment.getKey()); } };
            }
            case "smart_reset" -> apply = () -> settings.resetDismissed(profile);
            // A JSON null category passes null to assign; any other value is trimmed and must be 1
            // to 64 characters long.
            case "category" -> { if(group.equals("Alle")) throw new SetupServer.InputException(AppText.text("ui.please_select_a_bouquet")); String category = request.isNull("category") ? null : request.getString("category").trim(); if(category != null && (category.isEmpty() || category.length() > 64)) throw new SetupServer.InputException(AppText.text("playlists.section_name_length")); apply = () -> settings.assign(profile, group, category); }
            // The new name may already resolve to this same list, but not to a different custom
            // list.
            case "custom_rename" -> { ownGroup(group); String newName = validName(request.getString("name")); String existing = settings.findCustom(profile, newName); if(!existing.isEmpty() && !existing.equals(group)) throw new SetupServer.InputException(AppText.text("playlists.name_exists")); apply = () -> settings.renameCustom(profile, group, newName); }
            // Rejected when the name already resolves to a list or when 128 custom lists already
            // exist.
            case "custom_create" -> { String newName = validName(request.getString("name")); if(!settings.findCustom(profile, newName).isEmpty() || settings.customKeys(profile).size() >= 128) throw new SetupServer.InputException(AppText.text("ui.list_name_already_exists_or_128_lists_reached")); apply = () -> settings.createCustom(profile, newName); }
            case "custom_member" -> {
                String target = request.getString("target"), id = request.getString("id");
                // The target must be a custom list, and the channel must still appear in the
                // source group's rows. If move is given, it must be a JSON boolean.
                ownGroup(target); if(!catalogue.liveIdentities(rows(group)).contains(id)) throw new SetupServer.InputException(AppText.text("ui.channel_no_longer_in_this_list")); if(request.has("move") && !(request.get("move") instanceof Boolean)) throw new SetupServer.InputException(AppText.text("ui.invalid_move_selection")); boolean move = request.optBoolean("move");
                // Moving removes the channel from the source, so the source must itself be a
                // custom list and differ from the target.
                if(move) { ownGroup(group); if(group.equals(target)) throw new SetupServer.InputException(AppText.text("ui.source_and_destination_lists_are_identical")); }
                // The channel is added before it is removed, so it is never left out of both
                // lists.
                apply = () -> { settings.addMember(profile, target, id); if(move) settings.removeMember(profile, group, id, true); };
            }
            // Membership is checked against the stored members, not the arranged rows.
            case "custom_remove" -> { ownGroup(group); String id = request.getString("id"); if(!settings.members(profile, group).contains(id)) throw new SetupServer.InputException(AppText.text("ui.channel_no_longer_in_this_list")); apply = () -> settings.removeMember(profile, group, id, true); }
            case "custom_delete" -> { ownGroup(group); apply = () -> settings.deleteCustom(profile, group); }
            case "settings" -> { String mode = request.getString("mode"), start = request.getString("start"), startMode = request.getString("startMode");
                if(!java.util.Arrays.asList("provider", "alpha", "category", "manual").contains(mode) || !java.util.Arrays.asList("last", "fixed").contains(startMode)) throw new SetupServer.InputException(AppText.text("ui.invalid_sort_order_or_start_list"));
                // A fixed start must be "Favoriten" or a valid group; when startMode is "last",
                // the start value is passed on without checking.
                if(startMode.equals("fixed") && !start.equals("Favoriten")) validGroup(start); apply = () -> { settings.setMode(profile, mode); settings.setStart(profile, startMode.equals("last"), start); }; }
            default -> throw new SetupServer.InputException(AppText.text("ui.unknown_list_change"));
        }
        return new Change(revision, apply);
    }

    /**
     * Holding the settings monitor keeps the revision check and the edit together against other
     * callers that lock the same store; the edit then runs through settings.atomic.
     */
    void apply(Change change) throws Exception {
        synchronized(settings) { unchanged(change.revision); settings.atomic(change.apply); }
    }

    /**
     * Couples a validated edit with the revision it was validated against, for apply to check
     * again.
     */
    static final class Change {
        final long revision; final Runnable apply;
        Change(long revision, Runnable apply) { this.revision = revision; this.apply = apply; }
    }
}
