package de.eldanex.auroratv;

import java.util.Locale;

/** Suggests a custom list for a live channel from its name. Pure: same channel, same answer. */
final class ChannelSuggestions {
    static final class Prediction {
        /** Custom-list name; reason is an AppText key. */
        final String target, reason;
        final boolean certain;
        Prediction(String target, String reason, boolean certain) { this.target = target; this.reason = reason; this.certain = certain; }
    }

    private ChannelSuggestions() {}

    /** Null when no rule fits. */
    static Prediction predict(Channel channel) {
        // Letters and digits only, so "SKY-SPORT", "Sky Sport" and "|DE| SkySport" compare alike.
        String name = channel.name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
        // Two signals, so this one is certain; it comes first because these names also say "sport".
        if (name.contains("bundesliga") && (name.contains("sky") || name.contains("dazn") || name.contains("magenta")))
            return new Prediction("Bundesliga", "ui.channel_name_mentions_bundesliga_and_a_pay_tv_brand", true);
        // Brands that carry "sport" in their name are certain; DAZN alone is only a guess.
        for (String brand : new String[]{"skysport", "eurosport", "magentasport", "sportdigital", "beinsport"})
            if (name.contains(brand)) return new Prediction("Sport", "ui.sports_pay_tv_brand_in_channel_name", true);
        if (name.contains("dazn")) return new Prediction("Sport", "ui.sports_pay_tv_brand_in_channel_name", false);
        if (name.contains("skycinema")) return new Prediction("Cinema", "ui.sky_cinema_in_channel_name", true);
        return null;
    }
}
