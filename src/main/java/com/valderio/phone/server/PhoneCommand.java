/*
 * Registers the /phone command tree with Brigadier and runs each leaf in a private handler that
 * returns the command's result count. Reading your own number is open to anyone. The moderation
 * leaves need permission level 2, and the admin subtree needs level 3. Handlers work on the
 * server's PhoneData, the ADMINS config list, and the News, Bird and Images stores. They answer
 * through the source: success lines passed true also go out as an admin broadcast, and failures go
 * back as errors. Both admin-list edits write the config, then call Admin.touch, then
 * Admin.refresh, in that order.
 */
package com.valderio.phone.server;

import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class PhoneCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each leaf's argument getters run inside its executes lambda, so a bad selector or
        // profile fails the command before any handler runs. Unmute has no handler of its own and
        // reuses mute with zero minutes. The minutes range tops out at 10080, which is seven days
        // of minutes.
        dispatcher.register(Commands.m_82127_("phone")
                // Anyone can read their own number.
                .then(Commands.m_82127_("number")
                        .executes(ctx -> mine(ctx.getSource())))
                // Looking up or changing someone else's number is an admin thing. No permission
                // requirement on your own.
                .then(Commands.m_82127_("lookup")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> lookup(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("setnumber")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("number", StringArgumentType.word())
                                        .executes(ctx -> set(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "number"))))))
                // Reports people have sent in, and what to do about them.
                .then(Commands.m_82127_("reports")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> reports(ctx.getSource()))
                        .then(Commands.m_82127_("clear")
                                .executes(ctx -> clearReports(ctx.getSource()))))
                .then(Commands.m_82127_("mute")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 10080))
                                        .executes(ctx -> mute(ctx.getSource(),
                                                GameProfileArgument.m_94590_(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "minutes"))))))
                .then(Commands.m_82127_("unmute")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> mute(ctx.getSource(),
                                        GameProfileArgument.m_94590_(ctx, "player"), 0))))
                /// Moderators can take down any post by its id.
                .then(Commands.m_82127_("post")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> deletePost(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"))))))
                /// Moderators can reset a player's photos.
                .then(Commands.m_82127_("photo")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> resetPhoto(ctx.getSource(),
                                                GameProfileArgument.m_94590_(ctx, "player"))))))
                .then(Commands.m_82127_("announce")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(ctx -> announce(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "message")))))
                .then(Commands.m_82127_("admin")
                        // Managing the admin list takes permission level 3.
                        .requires(src -> src.m_6761_(3))
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> admins(ctx.getSource())))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(ctx -> addAdmins(ctx.getSource(),
                                                GameProfileArgument.m_94590_(ctx, "player")))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(ctx -> removeAdmin(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))));
    }

    /**
     * When News.post returns false, the command returns 0 and sends no message, so the caller sees
     * no feedback at all.
     */
    private static int announce(CommandSourceStack source, String text) {
        if (!News.post(source.m_81377_(), "", text)) return 0;
        source.m_288197_(() -> Component.m_237115_("isaacphone.command.announced"), true);
        return 1;
    }

    /**
     * The result equals the list size, so an empty list returns 0 alongside the "none" line.
     */
    private static int admins(CommandSourceStack source) {
        List<? extends String> names = PhoneConfig.ADMINS.get();
        source.m_288197_(() -> names.isEmpty()
                ? Component.m_237115_("isaacphone.command.admins.none")
                : Component.m_237110_("isaacphone.command.admins", String.join(", ", names)), false);
        return names.size();
    }

    /**
     * Works on a fresh copy of the configured list and writes the whole list back afterwards. The
     * list is set, touched and refreshed even when every profile was skipped.
     */
    private static int addAdmins(CommandSourceStack source, Collection<GameProfile> profiles) {
        List<String> names = new ArrayList<>(PhoneConfig.ADMINS.get());
        for (GameProfile profile : profiles) {
            // Skip anyone already listed.
            if (Admin.listed(profile.getName(), profile.getId())) continue;
            names.add(profile.getName());
            source.m_288197_(() -> Component.m_237110_("isaacphone.command.admin_added", profile.getName()), true);
        }
        PhoneConfig.ADMINS.set(names);
        Admin.touch();
        Admin.refresh(source.m_81377_(), false);
        // The result counts every profile given, including the ones skipped.
        return profiles.size();
    }

    /**
     * Copies the configured list and edits the copy, so the config only changes through the set
     * call below.
     */
    private static int removeAdmin(CommandSourceStack source, String name) {
        List<String> names = new ArrayList<>(PhoneConfig.ADMINS.get());
        // Matching trims each entry and ignores case, so an entry stored as " Steve " is removed
        // by "steve". Every entry that matches is removed, not just the first.
        if (!names.removeIf(named -> named.trim().equalsIgnoreCase(name))) {
            source.m_81352_(Component.m_237110_("isaacphone.command.admin_missing", name));
            return 0;
        }
        // This runs only after something was removed; a miss returns 0 before the config is
        // touched.
        PhoneConfig.ADMINS.set(names);
        Admin.touch();
        Admin.refresh(source.m_81377_(), false);
        source.m_288197_(() -> Component.m_237110_("isaacphone.command.admin_removed", name), true);
        return 1;
    }

    private static int deletePost(CommandSourceStack source, int id) {
        // Bird.remove reports whether the id existed, and that decides between the error and the
        // success broadcast.
        if (!Bird.remove(source.m_81377_(), id)) {
            source.m_81352_(Component.m_237110_("isaacphone.command.post_missing", id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("isaacphone.command.post_deleted", id), true);
        return 1;
    }

    /**
     * Each profile goes through the same three clears, all keyed by UUID. Because the argument is
     * a game profile, this needs no online player.
     */
    private static int resetPhoto(CommandSourceStack source, Collection<GameProfile> profiles) {
        for (GameProfile profile : profiles) {
            /// The stored photo and face both go.
            Images.clearPhoto(source.m_81377_(), profile.getId());
            Images.clearFace(source.m_81377_(), profile.getId());
            /// And the photo Bird keeps for the player.
            Bird.clearPhoto(source.m_81377_(), profile.getId());
            source.m_288197_(() -> Component.m_237110_("isaacphone.command.photo_reset", profile.getName()), true);
        }
        return profiles.size();
    }

    /**
     * The source must be a player: the player lookup throws CommandSyntaxException otherwise, and
     * Brigadier reports it as a command error.
     */
    private static int mine(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The number field comes from the record that join returns and is formatted with
        // Numbers.pretty for display.
        String number = PhoneData.get(source.m_81377_()).join(player).number;
        source.m_288197_(() -> Component.m_237110_("isaacphone.command.number", Numbers.pretty(number)), false);
        return 1;
    }

    private static int lookup(CommandSourceStack source, ServerPlayer player) {
        String number = PhoneData.get(source.m_81377_()).join(player).number;
        source.m_288197_(() -> Component.m_237110_("isaacphone.command.lookup", player.m_5446_(), Numbers.pretty(number)), false);
        return 1;
    }

    /**
     * The checks run in order: format, then service numbers, then uniqueness. Only a full pass
     * announces the new number to the player through PhoneService.hello.
     */
    private static int set(CommandSourceStack source, ServerPlayer player, String typed) {
        String number = Numbers.clean(typed);
        // Besides Numbers.valid, the cleaned number must be as long as the typed text with dashes
        // removed. For example, "555-1234" becomes 7 characters and passes if cleaning keeps all
        // 7, but any character that cleaning drops makes the lengths differ and the number is
        // rejected.
        if (!Numbers.valid(number) || number.length() != typed.replace("-", "").length()) {
            source.m_81352_(Component.m_237115_("isaacphone.command.invalid"));
            return 0;
        }
        // Service numbers can't be given to a player.
        if (Services.find(number) != null) {
            source.m_81352_(Component.m_237115_("isaacphone.command.service"));
            return 0;
        }
        // setNumber returning false is reported as the number already being taken.
        if (!PhoneData.get(source.m_81377_()).setNumber(player.m_20148_(), number)) {
            source.m_81352_(Component.m_237115_("isaacphone.command.taken"));
            return 0;
        }
        PhoneService.hello(player);
        source.m_288197_(() -> Component.m_237110_("isaacphone.command.set", player.m_5446_(), Numbers.pretty(number)), true);
        return 1;
    }

    /** The ten newest, newest first. Clicking a line suggests a mute command for its sender. */
    private static int reports(CommandSourceStack source) {
        PhoneData data = PhoneData.get(source.m_81377_());
        List<PhoneData.Report> reports = data.reports();
        if (reports.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("isaacphone.command.reports.none"), false);
            return 0;
        }
        long now = System.currentTimeMillis();
        // Walks from the last index back at most ten entries, so the list is read as oldest first.
        // With 25 reports, i runs from 24 down to 15. With 3 reports, it runs from 2 down to 0.
        for (int i = reports.size() - 1; i >= Math.max(0, reports.size() - 10); i--) {
            PhoneData.Report r = reports.get(i);
            String offender = data.nameOf(r.sender());
            MutableComponent line = Component.m_237110_("isaacphone.command.reports.line",
                    r.id(), ago(now - r.time()), data.nameOf(r.reporter()), offender, r.text());
            // Clicking fills the chat bar with a 60-minute mute; hovering shows the command.
            String command = "/phone mute " + offender + " 60";
            line.m_130938_(style -> style
                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
            source.m_288197_(() -> line, false);
        }
        // Returns the total number of stored reports, not the up to ten lines shown.
        return reports.size();
    }

    /**
     * Integer division rounds each unit down, and a change of unit happens at 60 minutes and at 48
     * hours. For example, 59 minutes gives "59m", 150 minutes gives "2h", 47 hours gives "47h" and
     * 72 hours gives "3d".
     */
    private static String ago(long millis) {
        long minutes = millis / 60_000;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        return hours < 48 ? hours + "h" : (hours / 24) + "d";
    }

    private static int clearReports(CommandSourceStack source) {
        // Clearing always reports success, whether or not any reports existed.
        PhoneData.get(source.m_81377_()).clearReports();
        source.m_288197_(() -> Component.m_237115_("isaacphone.command.reports.cleared"), true);
        return 1;
    }

    /** Mutes each player for the given minutes; zero minutes unmutes. */
    private static int mute(CommandSourceStack source, Collection<GameProfile> profiles, int minutes) {
        PhoneData data = PhoneData.get(source.m_81377_());
        // A deadline of zero means unmute. Otherwise the deadline is the current time plus minutes
        // converted to milliseconds in long arithmetic, so 60 minutes gives now plus 3,600,000.
        long until = minutes > 0 ? System.currentTimeMillis() + minutes * 60_000L : 0;
        for (GameProfile profile : profiles) {
            // The same deadline goes to every profile, so all players named in one command are
            // muted until the same moment.
            data.mute(profile.getId(), until);
            String name = profile.getName();
            source.m_288197_(() -> minutes > 0
                    ? Component.m_237110_("isaacphone.command.muted", name, minutes)
                    : Component.m_237110_("isaacphone.command.unmuted", name), true);
        }
        // The result counts the profiles handled, and each one also got its own broadcast line.
        return profiles.size();
    }

    private PhoneCommand() {}
}
