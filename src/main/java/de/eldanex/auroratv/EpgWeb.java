/*
 * Serves paged JSON for pairing live channels with guide entries, using opaque tokens made by
 * EpgMappings.identity instead of raw keys. The constructor builds both token indexes once. read
 * answers either a channel list with coverage counts or a ranked list of guide choices for one
 * channel. channel and choice turn tokens sent back by the client into objects again.
 */
package de.eldanex.auroratv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpgWeb {
  final String profile, catalogue;
  final Guide guide;
  private final List<Channel> channels;
  /**
   * Both token maps are filled only in the constructor; if two keys give the same token, the later
   * put wins.
   */
  private final Map<String, Channel> channelTokens = new HashMap<>();
  private final Map<String, Guide.Choice> choiceTokens = new HashMap<>();

  EpgWeb(String profile, String catalogue, Guide guide, List<Channel> channels) {
    this.profile = profile; this.catalogue = catalogue; this.guide = guide;
    // Shallow copy, so later changes to the caller's list do not change the rows listed here.
    this.channels = new ArrayList<>(channels);
    for (Channel channel : channels) channelTokens.put(EpgMappings.identity(channel.key()), channel);
    for (Guide.Choice choice : guide.choices()) choiceTokens.put(EpgMappings.identity(choice.key), choice);
  }

  Channel channel(String token) throws SetupServer.InputException {
    Channel result = channelTokens.get(token);
    if (result == null) throw new SetupServer.InputException(AppText.text("ui.channel_no_longer_available_please_reload_the_list"));
    return result;
  }

  /**
   * Returns the choice's raw key, in the form sourceId plus newline plus channel id.
   */
  String choice(String token) throws SetupServer.InputException {
    Guide.Choice result = choiceTokens.get(token);
    if (result == null) throw new SetupServer.InputException(AppText.text("epg.epg_entry_no_longer_available_please_search_again"));
    return result.key;
  }

  String read(String view, Map<String,String> query) throws Exception {
    // Offset may be 0 to 1,000,000 and defaults to 0; limit may be 1 to 100 and defaults to 50.
    int offset = number(query.get("offset"), 0, 1_000_000);
    int limit = number(query.get("limit"), 50, 100);
    String term = Guide.normal(query.getOrDefault("q", ""));
    // The length check runs on the normalised term, so punctuation and spaces do not count toward
    // the 160.
    if (term.length() > 160) throw new SetupServer.InputException(AppText.text("ui.search_term_too_long"));
    JSONArray rows = new JSONArray();
    JSONObject result = new JSONObject().put("profile", EpgMappings.identity(profile));
    if ("channels".equals(view)) {
      String filter = query.getOrDefault("filter", "missing");
      if (!Arrays.asList("missing", "now", "all").contains(filter)) throw new SetupServer.InputException(AppText.text("ui.invalid_filter"));
      long now = System.currentTimeMillis();
      int total = 0, missing = 0, emptyNow = 0;
      for (Channel channel : channels) {
        // A channel counts as covered when any resolved programme ends after now; current means a
        // programme is airing at this moment.
        boolean covered = guide.upcoming(channel).stream().anyMatch(item -> item.end > now);
        boolean current = guide.now(channel) != null;
        // missing and emptyNow count every channel, whatever the term or filter, so the client
        // sees totals for the whole list.
        if (!covered) missing++;
        if (!current) emptyNow++;
        // The filter "missing" keeps only uncovered channels, "now" keeps only channels with
        // nothing airing, and "all" keeps every channel that matches the term.
        if ((term.isEmpty() || Guide.normal(channel.name + " " + channel.group).contains(term))
            && (!"missing".equals(filter) || !covered) && (!"now".equals(filter) || !current)) {
          // total counts every match, but rows holds only matches from index offset on, up to
          // limit. Example: 120 matches, offset 50, limit 50 gives rows 50 to 99 and total 120.
          if (total++ >= offset && rows.length() < limit) rows.put(new JSONObject()
              .put("token", EpgMappings.identity(channel.key())).put("name", channel.name).put("group", channel.group)
              .put("manual", guide.isManual(channel)).put("hasData", covered).put("hasNow", current));
        }
      }
      result.put("channels", rows).put("total", total).put("liveCount", channels.size()).put("missing", missing).put("emptyNow", emptyNow);
    } else if ("choices".equals(view)) {
      Channel channel = channel(query.getOrDefault("channel", ""));
      List<Guide.Choice> choices = new ArrayList<>(choiceTokens.values());
      String needle = Guide.normal(channel.name);
      // Labels that contain the normalised channel name sort first, then alphabetically ignoring
      // case. If the name has no letters or digits, the needle is empty and every label ranks
      // first.
      choices.sort(Comparator.comparingInt((Guide.Choice choice) -> Guide.normal(choice.label).contains(needle) ? 0 : 1).thenComparing(choice -> choice.label, String.CASE_INSENSITIVE_ORDER));
      int total = 0;
      for (Guide.Choice choice : choices) {
        if (!term.isEmpty() && !Guide.normal(choice.label).contains(term)) continue;
        if (total++ >= offset && rows.length() < limit) {
          String programme = AppText.text("epg.programme_data_will_load_after_mapping"); long start = 0;
          // Shows the first programme not yet ended; if none, the placeholder text and start 0 are
          // sent.
          for (Guide.Programme item : choice.programmes) if (item.end > System.currentTimeMillis()) {
            programme = item.title; start = item.start; break;
          }
          rows.put(new JSONObject().put("token", EpgMappings.identity(choice.key)).put("label", choice.label).put("programme", programme).put("start", start));
        }
      }
      result.put("choices", rows).put("total", total).put("channelName", channel.name);
    } else throw new SetupServer.InputException(AppText.text("epg.invalid_view"));
    return result.put("offset", offset).put("limit", limit).toString();
  }

  private int number(String value, int fallback, int maximum) throws SetupServer.InputException {
    try { int result = value != null ? Integer.parseInt(value) : fallback;
      // A limit of 0 is rejected because only that call passes 100 as the maximum. Text that is
      // not a number goes to the same catch, so it raises the same page error.
      if (result < 0 || result > maximum || (maximum == 100 && result == 0)) throw new NumberFormatException();
      return result;
    } catch (Exception error) { throw new SetupServer.InputException(AppText.text("ui.invalid_page_selection")); }
  }
}
