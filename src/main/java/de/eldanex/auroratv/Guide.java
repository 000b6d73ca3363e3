/*
 * Reads XMLTV guides into programme lists keyed by channel id and matches app channels to them.
 * Parsing streams the XML and caps bytes, depth, entities, text length and counts. Each display
 * name goes into two indexes, normalised and canonical, and a name used by two different ids is
 * dropped as ambiguous. combine makes a guide with no data of its own that searches several parsed
 * sources. upcoming resolves a channel by manual override first, then by id, normalised name and
 * canonical name. When there are several sources, it merges their programmes without overlaps and
 * keeps the result in a bounded cache that setOverrides empties.
 */
package de.eldanex.auroratv;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

final class Guide {
  static final class Programme { String title; long start, end; Programme(String title,long start,long end){this.title=title;this.start=start;this.end=end;} }
  /**
   * key is sourceId plus newline plus XMLTV channel id; this is the same form that overrides store
   * as targets.
   */
  static final class Choice { final String key; final String label; final List<Programme> programmes; Choice(String key,String label,List<Programme> programmes){this.key=key;this.label=label;this.programmes=programmes;} }
  static final long MAX_XML_BYTES = 256L * 1024L * 1024L;
  static final int MAX_CHANNELS = 50_000, MAX_PROGRAMMES = 100_000;
  static final int MAX_TEXT = 64 * 1024;

  /**
   * Every parser step goes through here. It rejects doctype declarations and nesting deeper than
   * 32, allows only numeric references and the five predefined entities, and caps each token at
   * MAX_TEXT characters. It also stops the parse if the thread is interrupted.
   */
  private static int nextXml(XmlPullParser parser) throws Exception {
    int event = parser.nextToken();
    if (parser.getDepth() > 32 || event == XmlPullParser.DOCDECL)
      throw new IOException(AppText.text("ui.xmltv_document_types_or_nesting_are_not_allowed"));
    if (event == XmlPullParser.ENTITY_REF) {
      String name = parser.getName();
      if (name == null || (!name.startsWith("#") && !Arrays.asList("amp", "lt", "gt", "quot", "apos").contains(name)))
        throw new IOException(AppText.text("ui.xmltv_entities_are_not_allowed"));
    }
    String value = parser.getText();
    if (value != null && value.length() > MAX_TEXT) throw new IOException(AppText.text("ui.xmltv_text_too_long"));
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("EPG-Abruf beendet.");
    return event;
  }

  /**
   * Joins the text, CDATA, entity and whitespace tokens of the current element, up to its end tag,
   * where the parser is left. A nested element or the end of the document is an error.
   */
  private static String textXml(XmlPullParser parser) throws Exception {
    StringBuilder value = new StringBuilder(); int event;
    while ((event = nextXml(parser)) != XmlPullParser.END_TAG) {
      if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_DOCUMENT)
        throw new IOException(AppText.text("ui.invalid_xmltv_text"));
      if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF || event == XmlPullParser.IGNORABLE_WHITESPACE) {
        String text = parser.getText(); if (text != null) value.append(text);
        if (value.length() > MAX_TEXT) throw new IOException(AppText.text("ui.xmltv_text_too_long"));
      }
    }
    return value.toString();
  }

  /**
   * Lower-cases with the root locale and drops everything that is not a letter or digit, so "Das
   * Erste HD" becomes "daserstehd".
   */
  static String normal(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""); }
  /**
   * Also strips a leading country prefix with its separator and a trailing quality tag. "DE: Das
   * Erste HD" becomes "Das Erste", then "daserste". Only the prefix match ignores case.
   */
  static String canonical(String value) {
    return normal(value == null ? "" : value
      .replaceFirst("(?i)^(?:DE|DEU|GER|GERMANY|DEUTSCHLAND|AT|AUT|CH)\\s*[|:•]\\s*", "")
      .replaceFirst("(?i)\\s*(?:UHD|FHD|HD|SD|4K)$", ""));
  }
  /**
   * True only when the key exists and has no programmes; an unknown key gives false. The full
   * choice list is rebuilt on each call.
   */
  boolean needsReload(String key) { for (Choice choice : choices()) if (choice.key.equals(key)) return choice.programmes.isEmpty(); return false; }

  /**
   * programmes maps channel id to its programmes; names maps a normalised display name to the
   * single id that uses it.
   */
  final Map<String, List<Programme>> programmes = new HashMap<>();
  final Map<String, String> names = new HashMap<>();
  private final Map<String, String> canonicalNames = new HashMap<>();
  /**
   * Once a name is here it is never indexed again, even if later entries agree.
   */
  private final Set<String> canonicalAmbiguous = new HashSet<>();
  private final Set<String> ambiguous = new HashSet<>();
  String sourceId = "", sourceLabel = "EPG";
  /**
   * The first counts programme end tags inside the time window before the selection filter; the
   * second counts every programme start tag.
   */
  int currentProgrammesSeen, programmeDefinitionsSeen;
  final Map<String, String> channelNames = new HashMap<>();
  private Map<String, String> overrides = Collections.emptyMap();
  /**
   * Override values are choice keys. Copying the map means later changes by the caller have no
   * effect.
   */
  synchronized void setOverrides(Map<String, String> values) { overrides = new HashMap<>(values); matches.clear(); }
  synchronized boolean isManual(Channel channel) { return overrides.containsKey(channel.key()); }

  /**
   * Uses each id that has a display name, programmes, or both, so a channel with programmes but no
   * name is still listed, with its id as the name.
   */
  List<Choice> choices() {
    List<Choice> result = new ArrayList<>();
    for (Guide source : sources.isEmpty() ? Collections.singletonList(this) : sources) {
      Set<String> ids = new HashSet<>(source.channelNames.keySet()); ids.addAll(source.programmes.keySet());
      for (String id : ids) result.add(new Choice(source.sourceId + "\n" + id,
        source.channelNames.getOrDefault(id,id) + " · " + source.sourceLabel + " · " + id,
        source.programmes.getOrDefault(id, Collections.emptyList())));
    }
    return result;
  }
  /**
   * Null means no override. An empty list means the target was not found, which still stops
   * upcoming from falling back to automatic matching.
   */
  private List<Programme> assigned(Channel channel) {
    String target = overrides.get(channel.key());
    if (target == null) return null;
    for (Guide source : sources.isEmpty() ? Collections.singletonList(this) : sources)
    for (Map.Entry<String,List<Programme>> item : source.programmes.entrySet())
      if ((source.sourceId + "\n" + item.getKey()).equals(target)) return item.getValue();
    return Collections.emptyList();
  }
  static Guide combine(List<Guide> guides) { Guide result = new Guide(); result.sources = new ArrayList<>(guides); return result; }
  /**
   * Mode 0 matches by id, 1 by normalised name, 2 by canonical name. A missing or ambiguous name
   * looks up null, and since nothing is stored under null, the result is empty.
   */
  private List<Programme> local(Channel channel, int mode) {
    if (mode == 0) return programmes.getOrDefault(channel.id, Collections.emptyList());
    if (mode == 1) return programmes.getOrDefault(names.get(normal(channel.name)), Collections.emptyList());
    return programmes.getOrDefault(canonicalNames.get(canonical(channel.name)), Collections.emptyList());
  }
  private List<Guide> sources = Collections.emptyList();
  /**
   * An access-ordered map that drops its least recently used entry once it holds more than 512.
   */
  private final Map<String, List<Programme>> matches = new LinkedHashMap<String, List<Programme>>(128, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, List<Programme>> eldest) { return size() > 512; }
  };

  static Guide download(String url) throws IOException {
    return Playlist.withStream(url, 64 * 1024 * 1024, (body, type) -> {
      try { return parse(body); } catch (Exception e) { throw new IOException(AppText.text("epg.could_not_process_epg"), e); }
    });
  }

  /**
   * Passes -1 to withStream; the unbounded parse then enforces MAX_XML_BYTES itself.
   */
  static Guide download(String url, Set<String> selectedIds, Set<String> selectedNames) throws IOException {
    return Playlist.withStream(url, -1, (body, type) -> {
      try { return parse(body, selectedIds, selectedNames, false); } catch (Exception e) { throw new IOException(AppText.text("epg.could_not_process_epg"), e); }
    });
  }

  static Guide parse(byte[] data) throws Exception {
    InputStream source = new ByteArrayInputStream(data);
    // Checks the two gzip magic bytes and decompresses only then; input of 2 bytes or less is
    // parsed as is.
    return parse(data.length > 2 && (data[0] & 255) == 0x1f && (data[1] & 255) == 0x8b ? new GZIPInputStream(source) : source);
  }

  static Guide parse(InputStream source) throws Exception { return parse(source, null, null, true); }

  static Guide parse(InputStream source, Set<String> selectedIds, Set<String> selectedNames, boolean bounded) throws Exception {
    // 64 MiB when bounded, otherwise MAX_XML_BYTES (256 MiB), counted on the bytes the parser
    // reads.
    Set<String> matchedIds = new HashSet<>(); long maximum = bounded ? 64L * 1024L * 1024L : MAX_XML_BYTES;
    Guide result = new Guide();
    // Counts bytes as they pass; once the total goes past maximum, reading stops with an error.
    try (InputStream body = new FilterInputStream(source) {
      long total;
      @Override public int read() throws IOException { int value = super.read(); if (value >= 0 && ++total > maximum) throw new IOException(AppText.text("epg.epg_too_large")); return value; }
      @Override public int read(byte[] buffer, int offset, int length) throws IOException { int read = in.read(buffer, offset, length); if (read > 0 && (total += read) > maximum) throw new IOException(AppText.text("epg.epg_too_large")); return read; }
    }) {
      XmlPullParser parser = Xml.newPullParser(); int programmeCount = 0;
      // Turning off doctype handling fits nextXml, which rejects any DOCDECL token anyway.
      parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
      parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
      parser.setInput(body, null); String channel = "", programmeChannel = "";
      long now = System.currentTimeMillis(), start = 0, stop = 0; String title = "";
      // Times with a zone offset use full; 14 digits without an offset are read as UTC.
      SimpleDateFormat full = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT), compact = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
      full.setTimeZone(TimeZone.getTimeZone("UTC")); compact.setTimeZone(TimeZone.getTimeZone("UTC"));
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = nextXml(parser)) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("EPG-Abruf beendet.");
        if (event == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
          // The channel limit counts only new ids. A missing id attribute sets channel to null, so
          // the display names inside are ignored.
          channel = parser.getAttributeValue(null, "id"); if (channel != null && !result.channelNames.containsKey(channel) && result.channelNames.size() >= MAX_CHANNELS) throw new IOException(AppText.text("epg.too_many_epg_channels"));
        } else if (event == XmlPullParser.START_TAG && "display-name".equals(parser.getName()) && channel != null && !channel.isEmpty()) {
          String value = textXml(parser);
          if (result.channelNames.size() >= MAX_CHANNELS && !result.channelNames.containsKey(channel)) throw new IOException(AppText.text("epg.too_many_epg_channels"));
          // The first display name of an id becomes its label; later names only add to the
          // indexes.
          result.channelNames.putIfAbsent(channel, value);
          String canonicalName = canonical(value);
          if (!canonicalName.isEmpty() && !result.canonicalAmbiguous.contains(canonicalName)) {
            String old = result.canonicalNames.get(canonicalName);
            // The same id repeating a name is fine; a second id with that name removes the entry
            // for good.
            if (old == null || old.equals(channel)) result.canonicalNames.put(canonicalName, channel);
            else { result.canonicalNames.remove(canonicalName); result.canonicalAmbiguous.add(canonicalName); }
          }
          // An id whose name matches a selected name is kept only for programmes that come after
          // its channel element.
          if (selectedNames != null && (selectedNames.contains(canonicalName) || selectedNames.contains(normal(value)))) matchedIds.add(channel);
          String normalized = normal(value);
          if (normalized.isEmpty() || result.ambiguous.contains(normalized)) continue;
          String old = result.names.get(normalized);
          if (old == null || old.equals(channel)) result.names.put(normalized, channel);
          else { result.names.remove(normalized); result.ambiguous.add(normalized); }
        } else if (event == XmlPullParser.END_TAG && "channel".equals(parser.getName())) {
          // Cleared so display-name elements outside a channel element are ignored.
          channel = "";
        } else if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
          result.programmeDefinitionsSeen++;
          programmeChannel = parser.getAttributeValue(null, "channel");
          // Counts nested start and end tags so the whole programme element is consumed; the outer
          // loop then goes on after it.
          if (selectedIds != null && !selectedIds.contains(programmeChannel) && !matchedIds.contains(programmeChannel)) {
            // Nicht gewählte Sendung samt aller Kindelemente überspringen.
            int depth = 1; for (int inner; depth > 0; )
              if ((inner = nextXml(parser)) == XmlPullParser.START_TAG) depth++; else if (inner == XmlPullParser.END_TAG) depth--; else if (inner == XmlPullParser.END_DOCUMENT) throw new IOException(AppText.text("ui.incomplete_xmltv_file"));
            programmeChannel = null; continue;
          }
          start = parseTime(parser.getAttributeValue(null, "start"), full, compact);
          // Unparseable times become 0, and the end-tag check then drops the programme.
          stop = parseTime(parser.getAttributeValue(null, "stop"), full, compact); title = "";
        }
        else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) title = textXml(parser);
        else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName()) && programmeChannel != null && start > 0 && stop > start && stop > now && start < now + 86_400_000L) {
          result.currentProgrammesSeen++; if (selectedIds != null && !selectedIds.contains(programmeChannel) && !matchedIds.contains(programmeChannel)) continue;
          result.programmes.computeIfAbsent(programmeChannel, ignored -> new ArrayList<>())
            .add(new Programme(title, start, stop));
          // Counted after the add, so the error comes with the 100,001st stored programme.
          if (++programmeCount > MAX_PROGRAMMES) throw new IOException(AppText.text("epg.too_many_epg_entries"));
        }
      }
    }
    // Sorted by start so now and the choices view can scan forward in time.
    for (List<Programme> items : result.programmes.values()) items.sort(Comparator.comparingLong(item -> item.start));
    return result;
  }

  private static long parseTime(String value, SimpleDateFormat full, SimpleDateFormat compact) {
    if (value == null) return 0;
    // Up to 14 characters uses compact, anything longer uses full. Any failure returns 0.
    try { value = value.trim(); Date parsed = (value.length() <= 14 ? compact : full).parse(value); return parsed == null ? 0 : parsed.getTime(); } catch (Exception e) { return 0; }
  }
  static long time(String value) {
    if (value == null) return 0;
    // Same rule as parseTime, but it builds a new formatter on each call.
    try { SimpleDateFormat format = new SimpleDateFormat(value.trim().length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("UTC")); Date parsed = format.parse(value.trim()); return parsed == null ? 0 : parsed.getTime(); } catch (Exception e) { return 0; }
  }
  Programme now(Channel channel) {
    List<Programme> items = upcoming(channel); if (items == null) return null; long now = System.currentTimeMillis();
    // Returns the first programme whose half-open range from start to end contains now.
    for (Programme item : items) if (item.start <= now && now < item.end) return item;
    return null;
  }
  synchronized List<Programme> upcoming(Channel channel) {
    List<Programme> manual = assigned(channel); if (manual != null) return manual;
    // With only one guide, it returns the first non-empty list by id, then normalised name, then
    // canonical name, without caching.
    if (sources.isEmpty()) { List<Programme> result = local(channel, 0); return result.isEmpty() ? (result = local(channel, 1)).isEmpty() ? local(channel, 2) : result : result; }
    // Cached by id and name together, so channels that share an id but have different names are
    // resolved separately.
    String cacheKey = channel.id + "\n" + channel.name;
    List<Programme> cached = matches.get(cacheKey); if (cached != null) return cached;
    List<Programme> result = new ArrayList<>();
    // Prioritisiere EPG-IDs vor Namen; überlappende Sendungen späterer Treffer werden verworfen.
    for (int mode = 0; mode < 3; mode++)
    for (Guide source : sources)
    nextProgramme: for (Programme item : source.local(channel, mode)) {
      for (Programme kept : result) if (item.start < kept.end && item.end > kept.start) continue nextProgramme;
      result.add(item);
    }
    result.sort(Comparator.comparingLong(item -> item.start));
    // Cached read-only so callers cannot change the shared list.
    result = Collections.unmodifiableList(result); matches.put(cacheKey, result); return result;
  }
}
