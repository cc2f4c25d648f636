/*
 * Drives the main screen after sign-in. It stacks four pages in one container and shows one at a
 * time, and keeps the account, plans, lines and news in step with the server. It also starts and
 * stops the tunnel service. A background refresh runs on resume and every 20 seconds, then
 * repaints every page on the UI thread, and it may connect or stop the tunnel when membership
 * flips. A connect goes toggle, then beginConnect (config fetched on a worker thread), askVpn,
 * system consent and startTunnel; the tunnel's state broadcast returns to the receiver, which
 * schedules bounded retries through recover. The flags wantConnected, connecting, retries,
 * failedOver and holdOff, with the static VpnTunnel.running and VpnTunnel.detail, are the shared
 * state every path reads and resets, and renderConnect turns them into what the user sees.
 */
package com.garrivia.vpn;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// The main screen: four tabs (connect, member, news, settings) and a big central button.
public class HomeActivity extends AppCompatActivity {
  /**
   * Request code for the system VPN consent screen; onActivityResult reacts only to results that
   * carry this value.
   */
  private static final int VPN_REQUEST = 21;

  private View connectPage;
  private View memberPage;
  private View newsPage;
  private View settingsPage;
  private TextView tabConnect;
  private TextView tabMember;
  private TextView tabNews;
  private TextView tabSettings;
  private TextView connectStatus;
  private TextView currentNode;
  private TextView protocolLabel;
  private Button connectButton;
  private EarthView earth;
  private TextView memberState;
  private TextView redeemStatus;
  private LinearLayout nodes;
  private View memberBanner;
  private TextView modeSummary;
  private LinearLayout planSubs;
  private LinearLayout planPacks;
  private TextView planSubTitle, planPackTitle;
  private Button planOpen;
  /**
   * Id of the plan whose chip is filled and whose price is on the pay button; 0 until showPlans
   * picks a default, and kept across refreshes while that plan is still offered.
   */
  private int selectedPlanId;
  /**
   * Last plan list from the server, searched by planById; each showPlans replaces it rather than
   * merging into it.
   */
  private JSONArray planData = new JSONArray();
  private LinearLayout newsBox;
  private View newsEmpty;

  /**
   * Holds only the nodes the server marked available, keyed by id. showNodes rebuilds it, and the
   * protocol, map and highlight code use it to resolve the saved node_id.
   */
  private final HashMap<Integer, JSONObject> nodeInfo = new HashMap<>();
  // Every available member of each line, keyed by the line name. A line stays usable
  // as long as any of its members is available.
  private final LinkedHashMap<String, ArrayList<JSONObject>> lineMembers =
      new LinkedHashMap<>();
  /**
   * Bound to the main looper, so delayed recover, poll and reconnect runnables always run on the
   * UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Held as one instance because removeCallbacks matches by identity; a fresh this::recover at
   * each call site would never cancel an earlier post.
   */
  private final Runnable recover = this::recover;
  /**
   * What the user asked for: true while the app should keep a tunnel up. The receiver and recover
   * only retry while it is set.
   */
  private boolean wantConnected;
  // The user turned the tunnel off on purpose, so a membership that just became
  // active does not connect it again. Cleared when the user connects again.
  private boolean holdOff;
  /**
   * Automatic reconnect attempts used in the current round; recover allows two before moving to
   * the failover round.
   */
  private int retries;
  /**
   * Set once the failover round has started, so recover grants that round only once per connect
   * request.
   */
  private boolean failedOver;
  /**
   * True from the moment a config is requested until the tunnel reports running, fails or is
   * stopped; while set, toggle and repeat beginConnect calls do nothing.
   */
  private boolean connecting;
  /**
   * Config text written by beginConnect's worker thread and consumed by startTunnel, possibly only
   * after the consent dialog returns.
   */
  private String pendingConfig = "";
  // Whether the state receiver is registered.
  private boolean listening;
  // Membership watch: lastActive holds the last seen state so a refresh can tell
  // "just activated" from "just expired" and react accordingly.
  private boolean membershipKnown;
  /**
   * Written on refresh's worker thread and compared there against the next result.
   */
  private boolean lastActive;
  /**
   * 20 seconds between membership checks.
   */
  private static final long MEMBERSHIP_POLL_MS = 20_000L;

  private final Runnable membershipPoll = new Runnable() {
    @Override public void run() {
      // Re-check membership on a timer while the activity is alive, so a plan bought
      // elsewhere is picked up without leaving the screen.
      refresh();
      // Reposts itself, so polling continues until onDestroy removes it; refresh returns at once
      // because its network work runs on its own thread.
      handler.postDelayed(this, MEMBERSHIP_POLL_MS);
    }
  };

  // New-release check, run once per open. If a newer Android build exists, a banner
  // appears on the connect page; the download happens only when the user taps it.
  private String updateUrl = "";
  private String serviceNotice = "";
  /**
   * Stops a second tap from starting a parallel download; cleared on the UI thread when the
   * download ends either way.
   */
  private boolean updating;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Any broadcast showing the tunnel up or carrying a message ends the connecting phase; a
      // bare stop with no detail leaves it set.
      if (VpnTunnel.running || !VpnTunnel.detail.isEmpty()) connecting = false;
      if (VpnTunnel.running) {
        // A tunnel that came up restores the full retry budget and cancels any pending recover.
        retries = 0;
        failedOver = false;
        handler.removeCallbacks(recover);
      } else if (wantConnected && !connecting) {
        // The tunnel is down while the user still wants it and no attempt is in flight, so recover
        // runs 1.5 s later; removing first keeps at most one pending.
        handler.removeCallbacks(recover);
        handler.postDelayed(recover, 1500);
      }
      renderConnect();
    }
  };

  @Override protected void onCreate(Bundle saved) {
    Look.applyTheme(this);
    super.onCreate(saved);
    // Without a saved token there is no session, so the user is sent to sign-in and the screen
    // closes before any view or receiver is set up.
    if (Api.prefs(this).getString("token", "").isEmpty()) {
      startActivity(new Intent(this, AuthActivity.class));
      finish();
      return;
    }
    setContentView(R.layout.activity_home);

    // Load the four pages into the page container.
    FrameLayout pages = findViewById(R.id.pages);
    LayoutInflater inflater = LayoutInflater.from(this);
    // Inflated with attachToRoot false and added explicitly, so each page is a direct child whose
    // visibility showPage toggles.
    connectPage = inflater.inflate(R.layout.page_connect, pages, false);
    memberPage = inflater.inflate(R.layout.page_member, pages, false);
    newsPage = inflater.inflate(R.layout.page_news, pages, false);
    settingsPage = inflater.inflate(R.layout.page_settings, pages, false);
    pages.addView(connectPage);
    pages.addView(memberPage);
    pages.addView(newsPage);
    pages.addView(settingsPage);

    // Bind the pieces each page owns. These are looked up in their own page's tree.
    connectStatus = connectPage.findViewById(R.id.connect_status);
    currentNode = connectPage.findViewById(R.id.current_node);
    protocolLabel = connectPage.findViewById(R.id.protocol_label);
    // The dialog reads node_id at tap time, not at bind time, so it follows later line changes.
    connectPage.findViewById(R.id.protocol_button).setOnClickListener(v ->
        pickProtocol(Api.prefs(this).getInt("node_id", 0)));
    connectButton = connectPage.findViewById(R.id.connect_button);
    memberBanner = connectPage.findViewById(R.id.member_banner);
    nodes = connectPage.findViewById(R.id.nodes);

    memberState = memberPage.findViewById(R.id.member_state);
    redeemStatus = memberPage.findViewById(R.id.redeem_status);
    planSubs = memberPage.findViewById(R.id.plan_subs);
    planPacks = memberPage.findViewById(R.id.plan_packs);
    planSubTitle = memberPage.findViewById(R.id.plan_sub_title);
    planPackTitle = memberPage.findViewById(R.id.plan_pack_title);
    planOpen = memberPage.findViewById(R.id.plan_open);
    newsBox = newsPage.findViewById(R.id.news_box);
    newsEmpty = newsPage.findViewById(R.id.news_empty);

    tabConnect = findViewById(R.id.tab_connect);
    tabMember = findViewById(R.id.tab_member);
    tabNews = findViewById(R.id.tab_news);
    tabSettings = findViewById(R.id.tab_settings);
    modeSummary = settingsPage.findViewById(R.id.mode_summary);
    TextView appVersion = settingsPage.findViewById(R.id.app_version);
    appVersion.setText(getString(R.string.app_version, BuildConfig.VERSION_NAME));

    connectButton.setOnClickListener(v -> toggle());
    // The globe is a second connect button that shows the tunnel state.
    earth = connectPage.findViewById(R.id.toggle);
    earth.setOnClickListener(v -> toggle());
    connectPage.findViewById(R.id.update_open).setOnClickListener(v -> downloadUpdate());
    // The banner also carries server notices; only a ready update reacts to a tap.
    connectPage.findViewById(R.id.update_banner).setOnClickListener(v -> {
      if (updateReady) downloadUpdate();
    });
    settingsPage.findViewById(R.id.row_ticket).setOnClickListener(v ->
        startActivity(new Intent(this, TicketActivity.class)));
    connectPage.findViewById(R.id.banner_plans).setOnClickListener(v -> showPage(1));
    memberPage.findViewById(R.id.redeem).setOnClickListener(v -> redeem());
    planOpen.setOnClickListener(v -> openSelectedPlan());
    settingsPage.findViewById(R.id.logout).setOnClickListener(v -> logout());

    // Panel indices must match showSettingsPanel: 0 main list, 1 mode, 2 account, 3 guard, 4
    // language, 5 theme, 6 stability.
    settingsPage.findViewById(R.id.row_language).setOnClickListener(v -> showSettingsPanel(4));
    settingsPage.findViewById(R.id.row_theme).setOnClickListener(v -> showSettingsPanel(5));
    settingsPage.findViewById(R.id.row_mode).setOnClickListener(v -> showSettingsPanel(1));
    settingsPage.findViewById(R.id.row_stable).setOnClickListener(v -> showSettingsPanel(6));
    settingsPage.findViewById(R.id.stable_back).setOnClickListener(v -> showSettingsPanel(0));
    bindStable();
    settingsPage.findViewById(R.id.row_guard).setOnClickListener(v -> showSettingsPanel(3));
    settingsPage.findViewById(R.id.row_account).setOnClickListener(v -> showSettingsPanel(2));
    settingsPage.findViewById(R.id.row_help).setOnClickListener(v -> startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-app.example/help/android"))));
    settingsPage.findViewById(R.id.mode_back).setOnClickListener(v -> showSettingsPanel(0));
    settingsPage.findViewById(R.id.language_back).setOnClickListener(v -> showSettingsPanel(0));
    settingsPage.findViewById(R.id.theme_back).setOnClickListener(v -> showSettingsPanel(0));
    settingsPage.findViewById(R.id.guard_back).setOnClickListener(v -> showSettingsPanel(0));
    settingsPage.findViewById(R.id.account_back).setOnClickListener(v -> showSettingsPanel(0));
    // Built once here; picking a language or theme recreates the activity, which runs this again
    // with the new choice highlighted.
    fillChoices();

    // Each filter switch mirrors one boolean pref, off by default.
    bindGuard(R.id.switch_ads, "block_ads");
    bindGuard(R.id.switch_threat, "block_threat");
    bindGuard(R.id.switch_adult, "block_adult");
    bindGuard(R.id.switch_gamble, "block_gamble");
    paintGuardSummary();

    tabConnect.setOnClickListener(v -> showPage(0));
    tabMember.setOnClickListener(v -> showPage(1));
    tabNews.setOnClickListener(v -> showPage(2));
    tabSettings.setOnClickListener(v -> showPage(3));

    RadioGroup mode = settingsPage.findViewById(R.id.mode);
    String savedMode = Api.prefs(this).getString("mode", "smart");
    // Any saved value other than global, including an unknown one, shows as smart.
    if ("global".equals(savedMode)) mode.check(R.id.mode_global);
    else mode.check(R.id.mode_smart);
    modeSummary.setText(modeLabel());
    // Attached after the initial check, so restoring the saved mode does not rewrite it. A change
    // only repaints, because the mode is read again at the next config request and in startTunnel.
    mode.setOnCheckedChangeListener((group, id) -> {
      Api.prefs(this).edit().putString("mode", id == R.id.mode_global ? "global" : "smart").apply();
      modeSummary.setText(modeLabel());
      renderConnect();
    });

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
      // the state broadcast to it.
      registerReceiver(receiver, new IntentFilter("com.garrivia.vpn.STATE"), RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, new IntentFilter("com.garrivia.vpn.STATE"));
    }
    // Recorded so onDestroy only unregisters when registration happened; the early sign-in exit
    // above skips it.
    listening = true;
    showPage(0);
    // Poll membership on a timer too, so a plan bought elsewhere shows up.
    handler.post(membershipPoll);
    // One release check per creation, on its own thread.
    checkRelease();
  }

  @Override protected void onResume() {
    super.onResume();
    // Returning from payment, tickets or the consent screen re-reads the account so the pages are
    // current.
    refresh();
  }

  @Override protected void onDestroy() {
    // Pending runnables hold this activity, so removing them keeps a recover or a poll from
    // touching views after destruction.
    handler.removeCallbacks(recover);
    handler.removeCallbacks(membershipPoll);
    if (listening) unregisterReceiver(receiver);
    super.onDestroy();
  }

  private void showPage(int index) {
    connectPage.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
    memberPage.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
    newsPage.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    settingsPage.setVisibility(index == 3 ? View.VISIBLE : View.GONE);
    // Leaving settings resets it to the main list, so it always reopens there.
    if (index != 3) showSettingsPanel(0);
    styleTab(tabConnect, index == 0);
    styleTab(tabMember, index == 1);
    styleTab(tabNews, index == 2);
    styleTab(tabSettings, index == 3);
  }

  // Settings is one page with several option panels; only one is visible at a time.
  private void showSettingsPanel(int index) {
    settingsPage.findViewById(R.id.settings_main).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
    settingsPage.findViewById(R.id.settings_mode).setVisibility(index == 1 ? View.VISIBLE : View.GONE);
    settingsPage.findViewById(R.id.settings_account).setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    settingsPage.findViewById(R.id.settings_guard).setVisibility(index == 3 ? View.VISIBLE : View.GONE);
    settingsPage.findViewById(R.id.settings_language).setVisibility(index == 4 ? View.VISIBLE : View.GONE);
    settingsPage.findViewById(R.id.settings_theme).setVisibility(index == 5 ? View.VISIBLE : View.GONE);
    settingsPage.findViewById(R.id.settings_stable).setVisibility(index == 6 ? View.VISIBLE : View.GONE);
    if (index == 0) paintGuardSummary();
  }

  private void styleTab(TextView tab, boolean active) {
    // Active and inactive tabs differ in color, pill background (resource 0 clears it), icon tint
    // and weight.
    int color = Look.color(this, active ? R.attr.haiwanInk : R.attr.haiwanMuted);
    tab.setBackgroundResource(active ? R.drawable.nav_tab_on : 0);
    tab.setTextColor(color);
    tab.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    tab.setTypeface(Typeface.create("sans-serif-medium",
        active ? Typeface.BOLD : Typeface.NORMAL));
  }

  private void bindGuard(int id, String key) {
    SwitchCompat sw = settingsPage.findViewById(id);
    sw.setChecked(Api.prefs(this).getBoolean(key, false));
    // The switch takes its state from prefs before the listener is attached, so that initial state
    // never triggers a stop.
    sw.setOnCheckedChangeListener((button, on) -> {
      Api.prefs(this).edit().putBoolean(key, on).apply();
      paintGuardSummary();
      // Filters are applied when the tunnel starts, so a live tunnel is stopped and
      // the user is told the change needs a new connection.
      if (VpnTunnel.running) {
        // connecting is cleared first so the next broadcast is not read as an attempt in progress.
        // wantConnected stays set, so if the stop arrives as a state broadcast the receiver
        // schedules recover and a new tunnel starts with the new filters.
        connecting = false;
        VpnTunnel.detail = getString(R.string.guard_updated);
        startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
        renderConnect();
      }
    });
  }

  // Shows how many filters are on, so the state is readable without opening the panel.
  private void paintGuardSummary() {
    // Example: two filters on gives the guard_on text with 2; none on gives guard_off.
    int on = Filters.enabledCount(this);
    TextView summary = settingsPage.findViewById(R.id.guard_summary);
    summary.setText(on == 0 ? getString(R.string.guard_off) : getString(R.string.guard_on, on));
  }

  private String modeLabel() {
    // Same smart default as the radio group, so the label and the checked button agree.
    return getString("global".equals(Api.prefs(this).getString("mode", "smart")) ? R.string.global : R.string.smart);
  }

  // Build the option lists. "Follow system" for language clears the override so the
  // device locale wins again; any choice is saved and the activity is recreated so
  // every string refreshes without a manual restart.
  private void fillChoices() {
    // Each option is a pair of pref value and display label; the empty value is the follow-system
    // choice.
    fillOptionList(R.id.language_box, new String[][] {
        {"", getString(R.string.follow_system)},
        {"zh-CN", "简体中文"}, {"zh-TW", "繁體中文"}, {"en", "English"},
        {"fr", "Français"}, {"ja", "日本語"}, {"ko", "한국어"}, {"es", "Español"},
    }, Api.prefs(this).getString("lang", ""), lang -> {
      Api.prefs(this).edit().putString("lang", lang).apply();
      // The locale is applied right after the new value is saved, and before recreate.
      Look.applyLocale(this);
      recreate();
    });
    fillOptionList(R.id.theme_box, new String[][] {
        {"system", getString(R.string.follow_system)},
        {"day", getString(R.string.theme_day)},
        {"night", getString(R.string.theme_night)},
        {"minimal", getString(R.string.theme_minimal)},
        {"cartoon", getString(R.string.theme_cartoon)},
        {"scifi", getString(R.string.theme_scifi)},
        {"cyber", getString(R.string.theme_cyber)},
        {"landscape", getString(R.string.theme_landscape)},
        {"ocean", getString(R.string.theme_ocean)},
        {"ink", getString(R.string.theme_ink)},
    }, Api.prefs(this).getString("theme", "system"), theme -> {
      Api.prefs(this).edit().putString("theme", theme).apply();
      recreate();
    });
    paintLanguageSummary();
    paintThemeSummary();
  }

  private void fillOptionList(int id, String[][] options, String selected,
      Consumer<String> chosen) {
    LinearLayout box = settingsPage.findViewById(id);
    // Cleared first, so calling this again does not duplicate rows.
    box.removeAllViews();
    for (String[] opt : options) {
      TextView row = new TextView(this);
      row.setText(opt[1]);
      row.setTextSize(16);
      row.setPadding(0, dp(14), 0, dp(14));
      // The row whose value equals the saved one gets the accent color; with no match every row
      // stays in ink.
      row.setTextColor(Look.color(this, opt[0].equals(selected) ? R.attr.haiwanAccent : R.attr.haiwanInk));
      // Each lambda captures its own opt array, so a tap reports that row's value.
      row.setOnClickListener(v -> chosen.accept(opt[0]));
      box.addView(row);
    }
  }

  private void paintLanguageSummary() {
    String code = Api.prefs(this).getString("lang", "");
    String name = getString(R.string.follow_system);
    // The leading entry has an empty label, so an unset code keeps the follow-system text; an
    // unknown code keeps it as well.
    for (String[] lang : new String[][] {
        {"", ""}, {"zh-CN", "简体中文"}, {"zh-TW", "繁體中文"}, {"en", "English"},
        {"fr", "Français"}, {"ja", "日本語"}, {"ko", "한국어"}, {"es", "Español"},
    }) if (lang[0].equals(code) && !lang[1].isEmpty()) name = lang[1];
    ((TextView) settingsPage.findViewById(R.id.language_summary)).setText(name);
  }

  private void paintThemeSummary() {
    String code = Api.prefs(this).getString("theme", "system");
    int label = R.string.follow_system;
    // Unknown values and system fall to default and keep the follow-system label.
    switch (code) {
      case "day": label = R.string.theme_day; break;
      case "night": label = R.string.theme_night; break;
      case "minimal": label = R.string.theme_minimal; break;
      case "cartoon": label = R.string.theme_cartoon; break;
      case "scifi": label = R.string.theme_scifi; break;
      case "cyber": label = R.string.theme_cyber; break;
      case "landscape": label = R.string.theme_landscape; break;
      case "ocean": label = R.string.theme_ocean; break;
      case "ink": label = R.string.theme_ink; break;
      default: break;
    }
    ((TextView) settingsPage.findViewById(R.id.theme_summary)).setText(getString(label));
  }

  private String chosenProto(int nodeId) {
    // A saved protocol is used only while the node still lists it. Otherwise, or for an unknown
    // node, the server's recommendation wins, with vless as the default. Example: saved tuic on a
    // node that offers only vless and hysteria2 gives the recommendation.
    JSONObject info = nodeInfo.get(nodeId);
    String recommended = info == null ? "vless" : info.optString("recommended", "vless");
    // Saved per node under proto_ plus the id, so each line remembers its own choice.
    String saved = Api.prefs(this).getString("proto_" + nodeId, "");
    JSONArray protocols = info == null ? null : info.optJSONArray("protocols");
    if (protocols != null && !saved.isEmpty()) {
      for (int i = 0; i < protocols.length(); i++) if (saved.equals(protocols.optString(i))) return saved;
    }
    return recommended;
  }

  // Did the user pick a transport for this line themselves? When false the line is
  // on the server's recommendation, and the home page says so rather than naming a
  // transport nobody chose.
  private boolean manualProto(int nodeId) {
    JSONObject info = nodeInfo.get(nodeId);
    String saved = Api.prefs(this).getString("proto_" + nodeId, "");
    JSONArray protocols = info == null ? null : info.optJSONArray("protocols");
    if (protocols != null && !saved.isEmpty()) {
      for (int i = 0; i < protocols.length(); i++) if (saved.equals(protocols.optString(i))) return true;
    }
    return false;
  }

  private String protocolChoiceLabel(int nodeId) {
    JSONObject info = nodeInfo.get(nodeId);
    String recommended = info == null ? "vless" : info.optString("recommended", "vless");
    // Automatic lines show the recommendation inside the proto_auto text; manual lines show only
    // the chosen name.
    if (!manualProto(nodeId)) return getString(R.string.proto_auto, Look.protocolName(this, recommended, false));
    return Look.protocolName(this, Api.prefs(this).getString("proto_" + nodeId, recommended), false);
  }

  // A dialog listing "automatic" plus every protocol the node offers. Changing the
  // protocol of the line in use stops the live tunnel so the choice takes effect.
  private void pickProtocol(int nodeId) {
    JSONObject info = nodeInfo.get(nodeId);
    // No info means the saved node is not in the available list, so the user is asked to pick a
    // line first.
    if (info == null) { connectStatus.setText(R.string.pick_line_first); return; }
    JSONArray protocols = info.optJSONArray("protocols");
    // A node that offers no protocols gets no dialog.
    if (protocols == null || protocols.length() == 0) return;
    String recommended = info.optString("recommended", "vless");
    // Slot 0 is the automatic choice with an empty value; slots 1 to n follow the node's protocols
    // in order.
    String[] labels = new String[protocols.length() + 1];
    String[] values = new String[protocols.length() + 1];
    labels[0] = getString(R.string.proto_auto, Look.protocolName(this, recommended, false));
    values[0] = "";
    String saved = Api.prefs(this).getString("proto_" + nodeId, "");
    int checked = 0;
    for (int i = 0; i < protocols.length(); i++) {
      String value = protocols.optString(i);
      values[i + 1] = value;
      // The recommended protocol is flagged in its label, so the user can see which one automatic
      // uses.
      labels[i + 1] = Look.protocolName(this, value, value.equals(recommended));
      // checked stays 0 unless the saved value is still offered, so an outdated choice shows as
      // automatic. Example: protocols [vless, tuic] with tuic saved checks index 2.
      if (saved.equals(values[i + 1])) checked = i + 1;
    }
    ScrollView scroll = new ScrollView(this);
    RadioGroup group = new RadioGroup(this);
    group.setPadding(dp(12), dp(4), dp(12), dp(4));
    for (int i = 0; i < labels.length; i++) {
      RadioButton rb = new RadioButton(this);
      rb.setText(protocolChoice(labels[i], protocolNote(values[i])));
      rb.setTextColor(0xFF102033);
      rb.setTextSize(16);
      rb.setPadding(dp(8), dp(10), dp(8), dp(10));
      group.addView(rb);
      // Checked before the listener is attached, so opening the dialog saves nothing.
      if (i == checked) rb.setChecked(true);
    }
    scroll.addView(group);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.protocol).setView(scroll)
        .setNegativeButton(android.R.string.cancel, null).create();
    group.setOnCheckedChangeListener((radioGroup, id) -> {
      // The buttons have generated ids, so the tapped one is mapped back to its position to index
      // values.
      int index = radioGroup.indexOfChild(radioGroup.findViewById(id));
      if (index < 0 || index >= values.length) return;
      // Picking index 0 saves the empty value, which clears the manual choice, and manualProto
      // turns false again.
      Api.prefs(this).edit().putString("proto_" + nodeId, values[index]).apply();
      // Only the line in use needs a restart; a change on another line takes effect when that line
      // is next connected.
      if (VpnTunnel.running && nodeId == Api.prefs(this).getInt("node_id", 0)) {
        connecting = false; // BEFORE the stop or recover resurrects the old one
        VpnTunnel.detail = getString(R.string.proto_updated);
        startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
      }
      renderConnect();
      dialog.dismiss();
    });
    dialog.show();
  }

  private CharSequence protocolChoice(String label, String note) {
    // Label on the first line, note on the second; the spans start just past the newline.
    String text = label + "\n" + note;
    SpannableString spannable = new SpannableString(text);
    int noteStart = label.length() + 1;
    // Example: the label vless (5 chars) puts the note from index 6 to the end, drawn at 75% size
    // in grey.
    spannable.setSpan(new RelativeSizeSpan(0.75f), noteStart,
        text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(0xFF5C6B82), noteStart,
        text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannable;
  }

  private String protocolNote(String value) {
    // Empty means the automatic row; any value not listed, vless included, gets the vless note.
    if (value == null || value.isEmpty()) return getString(R.string.note_proto_auto);
    if ("hysteria2".equals(value)) return getString(R.string.note_proto_hysteria2);
    if ("tuic".equals(value)) return getString(R.string.note_proto_tuic);
    if ("anytls".equals(value)) return getString(R.string.note_proto_anytls);
    return getString(R.string.note_proto_vless);
  }

  // Set once the server reports a newer Android build than this one.
  private boolean updateReady;

  private void checkRelease() {
    // The network work runs off the UI thread; only the banner change is posted back.
    new Thread(() -> {
      try {
        JSONObject release = Api.release();
        String latest = release.optString("android", "");
        updateUrl = release.optString("android_url", "");
        // Compared against the installed version string; an empty or equal server value leaves the
        // banner hidden.
        if (!newerVersion(latest, BuildConfig.VERSION_NAME)) return;
        runOnUiThread(() -> {
          // Set on the UI thread, where the banner tap and refresh read it; once set, server
          // notices no longer replace the banner text.
          updateReady = true;
          ((TextView) connectPage.findViewById(R.id.update_text)).setText(getString(R.string.update_ready, latest));
          ((TextView) connectPage.findViewById(R.id.update_open)).setText(R.string.update_action);
          connectPage.findViewById(R.id.update_banner).setVisibility(View.VISIBLE);
        });
      } catch (Exception ignored) {
        // No network means no update banner. The app works without it.
      }
    }).start();
  }

  private boolean newerVersion(String latest, String installed) {
    String[] a = latest.split("\\.");
    String[] b = installed.split("\\.");
    int length = Math.max(a.length, b.length);
    for (int i = 0; i < length; i++) {
      // A missing part counts as 0, so 1.6 and 1.6.0 compare equal; an empty latest reads as 0 and
      // never counts as newer.
      int x = i < a.length ? digits(a[i]) : 0;
      int y = i < b.length ? digits(b[i]) : 0;
      if (x != y) return x > y;
    }
    return false;
  }

  private int digits(String part) {
    // Keeps every digit and drops the rest, so v7 reads as 7 and a part with no digits as 0.
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < part.length(); i++) {
      if (Character.isDigit(part.charAt(i))) result.append(part.charAt(i));
    }
    return result.length() == 0 ? 0 : Integer.parseInt(result.toString());
  }

  private void refresh() {
    // The token is read on the UI thread before the worker starts.
    String token = Api.prefs(this).getString("token", "");
    new Thread(() -> {
      try {
        JSONObject me = Api.me(token);
        // Any error from the account call is treated as a dead session: the token is dropped and
        // the user returns to sign-in.
        if (me.has("error")) {
          Api.prefs(this).edit().remove("token").apply();
          runOnUiThread(() -> { startActivity(new Intent(this, AuthActivity.class)); finish(); });
          return;
        }
        boolean active = me.optBoolean("active");
        // Data plans show the quota left; other plans show the days left.
        String quota = me.optString("quota_left", "");
        String reason = me.optString("reason", "");
        String profile;
        if (active && !quota.isEmpty()) {
          profile = getString(R.string.quota_status, me.optString("username"),
              quota, me.optInt("days_left"));
          // Devices online against the device limit, when the plan has one.
          int deviceLimit = me.optInt("device_limit");
          // Example: a quota plan with a limit of 3 and 1 device online ends with the devices_now
          // text for 1 of 3; a limit of 0 leaves that part off.
          if (deviceLimit > 0)
            profile += " · " + getString(R.string.devices_now, me.optInt("devices_online"), deviceLimit);
        } else if (active) {
          profile = getString(R.string.active_left, me.optString("username"), me.optInt("days_left"));
        } else if (!reason.isEmpty()) {
          profile = me.optString("username") + " · " + reason;
        } else {
          profile = getString(R.string.active_none, me.optString("username"));
        }
        final String profileText = profile;
        // Saved so beginConnect, which gates on "active", and other screens can read
        // the account state.
        Api.prefs(this).edit()
            .putBoolean("active", active)
            .putString("profile", profileText)
            .putString("username", me.optString("username"))
            .apply();
        // The lists are fetched one after another. If any of them fails, the whole refresh aborts
        // and shows the error; only the status notice is optional.
        JSONObject plans = Api.plans(token);
        JSONObject nodesData = Api.nodes(token);
        JSONObject newsData = Api.announcements(token);
        JSONArray meters = me.optJSONArray("meters");
        String notice = "";
        try { notice = Api.status().optString("notice", ""); } catch (Exception ignored) {}
        final String noticeText = notice;
        int ticketReplies = me.optInt("ticket_replies");
        // A transition only counts once a first result has been seen, so opening the screen never
        // connects or stops anything by itself. Example: known inactive and now active with
        // holdOff false gives justActivated; known active and now inactive gives justExpired.
        boolean justActivated = membershipKnown && !lastActive && active && !holdOff;
        boolean justExpired = membershipKnown && lastActive && !active;
        membershipKnown = true;
        lastActive = active;
        runOnUiThread(() -> {
          serviceNotice = noticeText;
          // The number of ticket replies, shown on the tickets row.
          TextView row = settingsPage.findViewById(R.id.row_ticket);
          row.setText(ticketReplies > 0
              ? getString(R.string.tickets) + "（" + ticketReplies + "）" : getString(R.string.tickets));
          // A server notice uses the update banner, but never over a ready update.
          if (!updateReady && !noticeText.isEmpty()) {
            ((TextView) connectPage.findViewById(R.id.update_text)).setText(noticeText);
            connectPage.findViewById(R.id.update_banner).setVisibility(View.VISIBLE);
          }
          // A plan that just lapsed stops a running tunnel and says why.
          if (justExpired) {
            // wantConnected and any pending recover are cleared first, so the stop is not treated
            // as a drop to reconnect from.
            wantConnected = false;
            handler.removeCallbacks(recover);
            connecting = false;
            // detail carries the reason to renderConnect, even when no tunnel was running.
            VpnTunnel.detail = reason.isEmpty() ? getString(R.string.need_member) : reason;
            if (VpnTunnel.running) {
              startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
            }
          }
          memberState.setText(profileText);
          ((TextView) settingsPage.findViewById(R.id.account_line)).setText(profileText);
          showMeters(meters);
          ((TextView) settingsPage.findViewById(R.id.settings_user)).setText(profileText);
          // The plans banner shows only while the membership is inactive.
          memberBanner.setVisibility(active ? View.GONE : View.VISIBLE);
          showNodes(nodesData.optJSONArray("nodes"));
          showPlans(plans.optJSONArray("plans"));
          showNews(newsData.optJSONArray("items"));
          // Repaints after the lists are rebuilt, so the status, line highlight and map use the
          // new node data.
          renderConnect();
          // A plan that just became active connects without another tap, unless the
          // user turned the tunnel off on purpose.
          if (justActivated) {
            // Same fresh start as a user tap: full retry budget, no failover, no old message.
            wantConnected = true;
            retries = 0;
            failedOver = false;
            VpnTunnel.detail = "";
            connectStatus.setText(R.string.plan_ready);
            beginConnect();
          }
        });
      } catch (Exception e) {
        // An error with no message falls back to the generic account text.
        runOnUiThread(() -> connectStatus.setText(e.getMessage() == null ? getString(R.string.account_failed) : e.getMessage()));
      }
    }).start();
  }

  // One card per quota meter on the account panel: title and percent, used and left,
  // a progress bar and the total.
  private void showMeters(JSONArray meters) {
    LinearLayout box = settingsPage.findViewById(R.id.account_meters);
    box.removeAllViews();
    // A missing list leaves the panel empty rather than stale.
    if (meters == null) return;
    // 12 dp in pixels; e.g. density 3 gives 36 px.
    int padding = Math.round(getResources().getDisplayMetrics().density * 12);
    for (int i = 0; i < meters.length(); i++) {
      JSONObject meter = meters.optJSONObject(i);
      if (meter == null) continue;
      String kind = meter.optString("kind");
      String label;
      // Any other kind, not only trial, uses the trial label.
      if ("month".equals(kind)) {
        label = getString(R.string.meter_month);
      } else if ("pack".equals(kind)) {
        label = getString(R.string.meter_pack);
      } else {
        label = getString(R.string.meter_trial);
      }
      // Clamped so an out-of-range server value still draws a valid bar; e.g. 130 becomes 100 and
      // -5 becomes 0.
      int percent = Math.max(0, Math.min(100, meter.optInt("percent")));

      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setBackgroundResource(R.drawable.card);
      card.setPadding(padding, padding, padding, padding);
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cardParams.bottomMargin = padding;
      card.setLayoutParams(cardParams);

      int ink = themeColor(R.attr.haiwanInk, 0xFF1A1D26);
      int muted = themeColor(R.attr.haiwanMuted, 0xFF5E677A);
      card.addView(meterLine(label, getString(R.string.meter_percent, percent), true, ink));
      card.addView(meterLine(getString(R.string.meter_used, meter.optString("used")),
          getString(R.string.meter_left, meter.optString("left")), false, muted));

      // The bar turns amber from 80% and red when used up.
      ProgressBar bar = new ProgressBar(
          this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setMax(100);
      bar.setProgress(percent);
      ColorStateList fill;
      // Example: 85% draws amber, 100% red and 79% the default blue.
      if (percent >= 100) fill = ColorStateList.valueOf(0xFFE11D48);
      else if (percent >= 80) fill = ColorStateList.valueOf(0xFFE08A12);
      else fill = ColorStateList.valueOf(0xFF2B6CFF);
      bar.setProgressTintList(fill);
      bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE6EAF2));
      LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          Math.round(12 * getResources().getDisplayMetrics().density));
      barParams.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
      bar.setLayoutParams(barParams);
      card.addView(bar);

      TextView total = new TextView(this);
      total.setText(getString(R.string.meter_total, meter.optString("total")));
      total.setTextColor(muted);
      total.setTextSize(13);
      total.setPadding(0, Math.round(6 * getResources().getDisplayMetrics().density), 0, 0);
      card.addView(total);

      box.addView(card);
    }
  }

  // Reads a theme color attribute resolved against the active theme. Falls back to
  // the given color when the attribute isn't set for this theme.
  private int themeColor(int attr, int fallback) {
    TypedValue tv = new TypedValue();
    // An attribute the theme does not resolve returns the fallback; the hex values passed in are
    // used only then.
    if (!getTheme().resolveAttribute(attr, tv, true)) return fallback;
    // A nonzero resourceId means the attribute points at a color resource, read through getColor;
    // otherwise data holds an inline color.
    if (tv.resourceId != 0) return getColor(tv.resourceId);
    return tv.data;
  }

  // A small line of text that holds its own size, so the caller only states layout.
  private TextView meterLine(String left, String right, boolean strong, int color) {
    TextView line = new TextView(this);
    // Both halves share one TextView, separated by four spaces.
    line.setText(left + "    " + right);
    line.setTextColor(color);
    line.setTextSize(strong ? 16 : 14);
    if (strong) line.setTypeface(line.getTypeface(), Typeface.BOLD);
    return line;
  }

  private void showNodes(JSONArray array) {
    nodes.removeAllViews();
    // All three collections are rebuilt from scratch, so a node that disappeared or went down is
    // not kept.
    nodeInfo.clear();
    lineMembers.clear();
    // With no list the page still repaints and shows the pick-line state.
    if (array == null) { renderConnect(); return; }
    JSONObject firstAvailable = null;
    for (int i = 0; i < array.length(); i++) {
      JSONObject node = array.optJSONObject(i);
      if (node == null) continue;
      // Unavailable nodes are left out entirely; their line stays if another member is up.
      if (!node.optBoolean("available", true)) continue;
      nodeInfo.put(node.optInt("id"), node);
      // Members keep server order within a line, and LinkedHashMap keeps lines in the order their
      // first member appeared.
      lineMembers.computeIfAbsent(lineOf(node), k -> new ArrayList<>()).add(node);
      if (firstAvailable == null) firstAvailable = node;
    }
    int saved = Api.prefs(this).getInt("node_id", 0);
    // A saved node that is missing or down, such as 0 on first run, is replaced by the first
    // available node so a connect has a target; if nothing is available, the old value stays.
    if (!nodeInfo.containsKey(saved) && firstAvailable != null) {
      Api.prefs(this).edit().putInt("node_id", firstAvailable.optInt("id"))
          .putString("node_name", firstAvailable.optString("name")).apply();
    }
    LayoutInflater inflater = LayoutInflater.from(this);
    for (String line : lineMembers.keySet()) {
      JSONObject best = bestMember(lineMembers.get(line));
      // Every line here was created from an available member, so best is normally present; the
      // check keeps a row from being built without a name.
      if (best == null) continue;
      // A line is the user's unit of choice - they pick the line, not which of the
      // line's servers answers it.
      View row = inflater.inflate(R.layout.item_node, nodes, false);
      // The line: prefix lets highlightNodes tell line rows from other children and get the line
      // name back with substring(5).
      row.setTag("line:" + line);
      ((TextView) row.findViewById(R.id.node_name)).setText(best.optString("name"));
      String note = best.optString("note");
      ((TextView) row.findViewById(R.id.node_sub)).setText(note.isEmpty() ? getString(R.string.member_line) : note);
      // Resolved at tap time, so a row built before the last refresh still picks the current
      // best member.
      row.setOnClickListener(v -> pickLine(line));
      nodes.addView(row);
    }
    renderConnect();
  }

  // Among the available members of a line, the preferred one wins, otherwise the
  // first available one.
  private JSONObject bestMember(ArrayList<JSONObject> members) {
    JSONObject fallback = null;
    for (JSONObject node : members) {
      if (!node.optBoolean("available", true)) continue;
      // A preferred member wins even when it comes later; e.g. A then preferred B gives B, while A
      // then C with neither preferred gives A.
      if (node.optBoolean("preferred", false)) return node;
      if (fallback == null) fallback = node;
    }
    return fallback;
  }

  private String lineOf(JSONObject node) {
    String line = node.optString("line", "");
    // A node without a line name forms a line of its own, keyed by its name.
    return line.isEmpty() ? node.optString("name") : line;
  }

  // Picks the best member of a line, unless the current node already belongs to it.
  private void pickLine(String line) {
    int selected = Api.prefs(this).getInt("node_id", 0);
    JSONObject current = nodeInfo.get(selected);
    if (current != null && line.equals(lineOf(current)) && current.optBoolean("available", true)) return;
    ArrayList<JSONObject> members = lineMembers.get(line);
    JSONObject best = members == null ? null : bestMember(members);
    if (best != null) pickNode(best.optInt("id"), best.optString("name"));
  }

  private void pickNode(int nodeId, String nodeName) {
    int old = Api.prefs(this).getInt("node_id", 0);
    // Counts as on both when the tunnel is up and while the app is still trying to bring it up.
    boolean wasOn = VpnTunnel.running || wantConnected;
    Api.prefs(this).edit().putInt("node_id", nodeId).putString("node_name", nodeName).apply();
    highlightNodes();
    if (wasOn && nodeId != old) {
      // Reconnect to the newly picked node instead of only repainting the page. This
      // also cancels a pending background recover so it cannot yank us back to the old one.
      handler.removeCallbacks(recover);
      retries = 0;
      failedOver = false;
      wantConnected = true;
      connecting = false;
      VpnTunnel.detail = "";
      // The stop is requested before the delayed connect, and the 400 ms delay gives the service
      // time to wind down; picking the node already saved only repaints.
      if (VpnTunnel.running) startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
      connectStatus.setText(getString(R.string.switched_line, nodeName));
      handler.postDelayed(this::beginConnect, 400);
    } else {
      renderConnect();
    }
  }

  private void highlightNodes() {
    int selected = Api.prefs(this).getInt("node_id", 0);
    boolean live = VpnTunnel.running;
    for (int i = 0; i < nodes.getChildCount(); i++) {
      View child = nodes.getChildAt(i);
      if ("regions".equals(child.getTag()) && child instanceof LinearLayout) {
        paintRegions((LinearLayout) child, selected);
        continue;
      }
      // Only rows tagged line: are painted below; other children are skipped.
      if (!(child.getTag() instanceof String) || !((String) child.getTag()).startsWith("line:")) continue;
      String line = ((String) child.getTag()).substring(5);
      JSONObject current = nodeInfo.get(selected);
      // mine marks the row that holds the saved node, matched by line name.
      boolean mine = current != null && line.equals(lineOf(current));
      boolean connected = mine && live;
      TextView name = child.findViewById(R.id.node_name);
      TextView sub = child.findViewById(R.id.node_sub);
      TextView badge = child.findViewById(R.id.node_state);
      ArrayList<JSONObject> members = lineMembers.get(line);
      // A line with no available member is painted as offline.
      boolean reachable = members != null && bestMember(members) != null;
      // The selected line gets a thicker accent edge; it is filled in only while connected.
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(16));
      if (!reachable) {
        bg.setColor(0xFFF3F4F6);
        bg.setStroke(dp(1), 0xFFD1D5DB);
        name.setTextColor(0xFF9CA3AF); sub.setTextColor(0xFF9CA3AF);
        badge.setText(R.string.line_offline); badge.setTextColor(0xFF9CA3AF);
      } else {
        // The selected line gets a 3 dp accent border; other lines get a 1 dp border in the theme
        // line color.
        bg.setStroke(dp(mine ? 3 : 1), mine ? 0xFF2B6CFF : Look.color(this, R.attr.haiwanLine));
        if (connected) {
          // Filled light blue only while the tunnel is running, not while connecting.
          bg.setColor(0xFFD6EBFF);
          name.setTextColor(0xFF1D4ED8); sub.setTextColor(0xFF3B6FBF);
          badge.setText(R.string.line_connected); badge.setTextColor(0xFF1D4ED8);
        } else {
          bg.setColor(Look.color(this, R.attr.haiwanCard));
          name.setTextColor(Look.color(this, R.attr.haiwanInk));
          sub.setTextColor(Look.color(this, R.attr.haiwanMuted));
          badge.setText("");
        }
      }
      child.setBackground(bg);
    }
  }

  // Paint the regional picker so the selected chip stands out from the rest.
  private void paintRegions(LinearLayout row, int selected) {
    for (int j = 0; j < row.getChildCount(); j++) {
      View child = row.getChildAt(j);
      // Chips carry their node id as an Integer tag; untagged children are ignored, and a node
      // missing from nodeInfo counts as reachable.
      if (!(child.getTag() instanceof Integer)) continue;
      boolean on = ((Integer) child.getTag()) == selected;
      // A chip whose node is known to be down is greyed out.
      JSONObject node = nodeInfo.get(child.getTag());
      boolean reachable = node == null || node.optBoolean("available", true);
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(16));
      if (!reachable) {
        bg.setColor(0xFFF3F4F6); bg.setStroke(dp(1), 0xFFD1D5DB);
        ((TextView) child).setTextColor(0xFF9CA3AF);
      } else if (on) {
        bg.setColor(0xFF2B6CFF);
        ((TextView) child).setTextColor(0xFFFFFFFF);
      } else {
        bg.setColor(Look.color(this, R.attr.haiwanCard));
        bg.setStroke(dp(1), Look.color(this, R.attr.haiwanLine));
        ((TextView) child).setTextColor(Look.color(this, R.attr.haiwanInk));
      }
      child.setBackground(bg);
    }
  }

  private void showPlans(JSONArray plans) {
    // Group by kind first (sub / data), then by name within kind, so plans sharing a
    // name collapse into one card with a row of period chips.
    planData = plans == null ? new JSONArray() : plans;
    planSubs.removeAllViews();
    planPacks.removeAllViews();
    // Group key = kind + name. Different names on the same kind become different cards.
    LinkedHashMap<String, ArrayList<JSONObject>> families =
        new LinkedHashMap<>();
    int firstHighlight = 0;
    boolean seenHighlight = false, selectedStillVisible = false;
    for (int i = 0; i < planData.length(); i++) {
      JSONObject plan = planData.optJSONObject(i);
      if (plan == null) continue;
      // A missing kind falls back to the name, so a data pack still sorts under 流量包
      // instead of the subscription grid.
      String kind = plan.optString("kind",
          plan.optString("name").contains("流量包") ? "data" : "sub");
      String name = plan.optString("name");
      // The newline joins kind and name, so a sub plan and a data plan with the same name stay
      // separate cards.
      String key = kind + "\n" + name;
      families.computeIfAbsent(key, k -> new ArrayList<>()).add(plan);
      // The selection survives a refresh only if that plan id is still in the list.
      if (plan.optInt("id") == selectedPlanId) selectedStillVisible = true;
      // Picks the first highlighted plan, or else the first plan in the list. Example: ids 5
      // (plain) then 7 (highlighted) first set 5, then replace it with 7; a later highlighted plan
      // no longer changes it.
      if (!seenHighlight && plan.optBoolean("highlight")) {
        firstHighlight = plan.optInt("id"); seenHighlight = true;
      } else if (firstHighlight == 0) firstHighlight = plan.optInt("id");
    }
    if (!selectedStillVisible) selectedPlanId = firstHighlight;
    LayoutInflater inflater = LayoutInflater.from(this);
    for (ArrayList<JSONObject> members : families.values()) {
      // The first plan of a family supplies the shared name, description, device limit and kind.
      JSONObject head = members.get(0);
      // Same kind fallback as above, so the card lands in the stack its key was grouped under.
      boolean isData = "data".equals(head.optString("kind",
          head.optString("name").contains("流量包") ? "data" : "sub"));
      LinearLayout box = isData ? planPacks : planSubs;
      View row = inflater.inflate(R.layout.item_plan, box, false);
      // The set of plan ids this card represents - paintPlan uses it to tint
      // the card border when any of them is the selection.
      ArrayList<Integer> ids = new ArrayList<>();
      // Tag the kicker so a data pack can be told from a subscription at a glance.
      TextView kind = row.findViewById(R.id.plan_kind);
      kind.setText(isData ? R.string.plan_group_pack : R.string.plan_group_sub);
      // The ribbon shows whenever ANY member of the family is promoted.
      boolean anyHighlighted = false;
      for (JSONObject p : members)
        if (p.optBoolean("highlight") || p.optInt("highlight") == 1) anyHighlighted = true;
      View ribbon = row.findViewById(R.id.plan_ribbon);
      ribbon.setVisibility(anyHighlighted ? View.VISIBLE : View.GONE);
      ((TextView) row.findViewById(R.id.plan_name)).setText(head.optString("name"));
      String traffic = head.optString("description");
      // Pack cards describe a stock with a separate validity, so they carry "/年" and
      // the pack meta line instead of reading like a subscription.
      ((TextView) row.findViewById(R.id.plan_traffic)).setText(isData ? traffic + "/年" : traffic);
      int devices = head.optInt("device_limit");
      // Data cards add the head plan's validity days to the description; subscription cards repeat
      // the description as is.
      String trafficLine = isData
          ? getString(R.string.plan_pack_meta, traffic, head.optInt("duration_days"))
          : traffic;
      ((TextView) row.findViewById(R.id.plan_points)).setText(
          "•  " + getString(R.string.plan_stream)
              + "\n•  " + trafficLine
              + "\n•  " + getString(R.string.plan_routes)
              + "\n•  " + getString(R.string.plan_devices, devices));

      // Period chips - one per row with a clear label.
      LinearLayout opts = row.findViewById(R.id.plan_options);
      JSONObject yearPlan = null;
      for (JSONObject p : members) {
        ids.add(p.optInt("id"));
        // Anything over 200 days counts as the year plan for the monthly note; if several qualify,
        // the last one wins.
        if (p.optInt("duration_days") > 200) yearPlan = p;
        TextView chip = new TextView(this);
        chip.setText(termLabel(p));
        chip.setTextSize(15);
        chip.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        chip.setLayoutParams(lp);
        final int pid = p.optInt("id");
        chip.setTag(pid);
        // A chip tap selects exactly that period and repaints both stacks.
        chip.setOnClickListener(v -> { selectedPlanId = pid; paintPlan(); });
        opts.addView(chip);
      }
      // Card click also selects the family (tries the first period) so a tap
      // anywhere on the card opens it instead of only the small chips.
      row.setTag(ids);
      row.setOnClickListener(v -> {
        // A card tap changes the selection only when none of its periods is chosen, so it never
        // overrides a chip the user picked.
        if (!ids.contains(selectedPlanId) && !ids.isEmpty()) {
          selectedPlanId = ids.get(0);
          paintPlan();
        }
      });

      // Equivalent monthly price for the long-term plan of the family.
      TextView note = row.findViewById(R.id.plan_note);
      if (yearPlan != null) {
        // Example: a year price of 299 gives 24.92 a month, shown as 24.9; a price that does not
        // parse reads as 0.
        double monthly = parsePrice(yearPlan.optString("price")) / 12.0;
        note.setText(getString(R.string.plan_year_note, trimPrice(monthly)));
        note.setVisibility(View.VISIBLE);
      } else note.setVisibility(View.GONE);

      box.addView(row);
    }
    // Headers per group so the two card stacks don't blur together visually.
    boolean hasSubs = planSubs.getChildCount() > 0, hasPacks = planPacks.getChildCount() > 0;
    planSubTitle.setVisibility(hasSubs ? View.VISIBLE : View.GONE);
    planPackTitle.setVisibility(hasPacks ? View.VISIBLE : View.GONE);
    paintPlan();
  }

  private String termLabel(JSONObject p) {
    int days = p.optInt("duration_days");
    String price = p.optString("price");
    // Bands by length: up to 31 days is a month, 32 to 200 the half label, 360 to 370 a year, and
    // anything else (201 to 359, or over 370) shows the day count. Example: 90 days uses the half
    // label; 400 days the day-count label.
    if (days <= 31)  return getString(R.string.plan_term_month, price);
    if (days <= 200) return getString(R.string.plan_term_half, price);
    if (days >= 360 && days <= 370) return getString(R.string.plan_term_year, price);
    return getString(R.string.plan_term_days, price, days);
  }

  private void paintPlan() {
    paintPlanBox(planSubs);
    paintPlanBox(planPacks);
    JSONObject plan = planById(selectedPlanId);
    // With no matching plan, e.g. selectedPlanId 0 and an empty list, the pay button is hidden.
    if (plan == null) { planOpen.setVisibility(View.GONE); return; }
    planOpen.setVisibility(View.VISIBLE);
    planOpen.setText(getString(R.string.pay_now, plan.optString("price")));
  }

  // For each card: highlight its border when ANY member of its family is the
  // selected plan, and fill the chip that matches selectedPlanId.
  private void paintPlanBox(LinearLayout box) {
    for (int i = 0; i < box.getChildCount(); i++) {
      View card = box.getChildAt(i);
      Object tag = card.getTag();
      // The card tag is the list of plan ids set in showPlans; the int is boxed for contains.
      boolean chosen = tag instanceof ArrayList
          && ((ArrayList<?>) tag).contains(selectedPlanId);
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(16));
      bg.setColor(Look.color(this, R.attr.haiwanCard));
      bg.setStroke(dp(chosen ? 2 : 1), chosen ? 0xFF2B6CFF : Look.color(this, R.attr.haiwanLine));
      card.setBackground(bg);
      LinearLayout opts = card.findViewById(R.id.plan_options);
      for (int j = 0; j < opts.getChildCount(); j++) {
        TextView chip = (TextView) opts.getChildAt(j);
        // Chip tags hold the plan id as an Integer, so only the chip matching the selection is
        // filled.
        boolean on = chip.getTag() instanceof Integer && ((Integer) chip.getTag()) == selectedPlanId;
        GradientDrawable cb = new GradientDrawable();
        cb.setCornerRadius(dp(12));
        if (on) { cb.setColor(0xFF2B6CFF); chip.setTextColor(0xFFFFFFFF); }
        else { cb.setColor(Look.color(this, R.attr.haiwanPaper)); cb.setStroke(dp(1), Look.color(this, R.attr.haiwanLine));
          chip.setTextColor(Look.color(this, R.attr.haiwanInk)); }
        chip.setBackground(cb);
      }
    }
  }

  private JSONObject planById(int id) {
    // Linear search over the last fetched list; returns null when the id is absent.
    for (int i = 0; i < planData.length(); i++) {
      JSONObject plan = planData.optJSONObject(i);
      if (plan != null && plan.optInt("id") == id) return plan;
    }
    return null;
  }

  private void openSelectedPlan() {
    JSONObject plan = planById(selectedPlanId);
    // Nothing happens when the selection no longer maps to a plan.
    if (plan != null) {
      Intent payIntent = new Intent(this, PayActivity.class);
      payIntent.putExtra("plan_id", plan.optInt("id"));
      payIntent.putExtra("name", plan.optString("name"));
      payIntent.putExtra("price", plan.optString("price"));
      payIntent.putExtra("days", plan.optInt("duration_days"));
      startActivity(payIntent);
    }
  }

  // Lay out the announcement list, or show the empty state.
  private void showNews(JSONArray items) {
    newsBox.removeAllViews();
    // A null or empty list shows the empty-state view instead of rows.
    boolean empty = items == null || items.length() == 0;
    newsEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    if (empty) return;
    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      // Entries that are not objects are skipped.
      if (item == null) continue;
      View row = inflater.inflate(R.layout.item_news, newsBox, false);
      ((TextView) row.findViewById(R.id.news_title)).setText(item.optString("title"));
      ((TextView) row.findViewById(R.id.news_body)).setText(item.optString("body"));
      newsBox.addView(row);
    }
  }

  private void redeem() {
    String token = Api.prefs(this).getString("token", "");
    // Whitespace around the code is trimmed; an empty code is still sent, and the server's answer
    // is shown.
    String code = ((TextView) memberPage.findViewById(R.id.cdkey)).getText().toString().trim();
    redeemStatus.setText(R.string.redeeming);
    new Thread(() -> {
      try {
        JSONObject response = Api.redeem(token, code);
        // The server's error text is shown as is, and the field keeps the code for editing.
        if (response.has("error")) {
          runOnUiThread(() -> redeemStatus.setText(response.optString("error")));
          return;
        }
        runOnUiThread(() -> {
          ((TextView) memberPage.findViewById(R.id.cdkey)).setText("");
          redeemStatus.setText(response.optString("message", getString(R.string.redeemed)));
        });
        // Called from the worker thread; refresh starts its own thread, so a new membership is
        // picked up and may connect through justActivated.
        refresh();
      } catch (Exception e) {
        runOnUiThread(() -> redeemStatus.setText(e.getMessage() == null ? getString(R.string.redeem_failed) : e.getMessage()));
      }
    }).start();
  }

  private void toggle() {
    // Taps are ignored during a connect attempt; the button shows connecting then.
    if (connecting) return;
    if (VpnTunnel.running) {
      wantConnected = false;
      // holdOff stops the next membership activation from reconnecting against the user's choice.
      holdOff = true;
      handler.removeCallbacks(recover);
      connecting = false;          // before stop - it gates state-change
      VpnTunnel.detail = "";
      startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
      renderConnect();
      return;
    }
    wantConnected = true;
    holdOff = false;               // asked again, so stop holding it off
    retries = 0;
    failedOver = false;
    beginConnect();
  }

  // Fetches a config for the chosen node, then asks permission. Called by the user
  // and by automatic recovery, so each path does not maintain its own version.
  private void beginConnect() {
    // Shared entry for taps, recovery, line switches and activation; a call while another attempt
    // runs, or after the user has given up, does nothing.
    if (connecting || !wantConnected) return;
    handler.removeCallbacks(recover);
    // Reads the active flag saved by refresh; an inactive account is sent to the plans instead of
    // requesting a config.
    if (!Api.prefs(this).getBoolean("active", false)) {
      wantConnected = false;
      connectStatus.setText(R.string.need_member);
      showPage(1);                 // the member page, where the plans are
      return;
    }
    int node = Api.prefs(this).getInt("node_id", 0);
    // An empty node list means no line is available; node_id may still hold an old value.
    if (nodeInfo.isEmpty()) {
      wantConnected = false;
      connectStatus.setText(R.string.pick_line_first);
      return;
    }
    VpnTunnel.detail = "";
    // Set before the thread starts, so a second call from a tap or a recover returns at the top.
    connecting = true;
    connectStatus.setText(R.string.connecting);
    connectButton.setText(R.string.connecting);
    // All prefs are read here on the UI thread and captured by the worker.
    String token = Api.prefs(this).getString("token", "");
    String mode  = Api.prefs(this).getString("mode", "smart");
    String stablePace = Api.prefs(this).getString("pace", "normal");
    String dns = Api.prefs(this).getString("dns", "cloudflare");
    new Thread(() -> {
      try {
        // An empty protocol lets the server choose; a protocol is sent only when the user picked
        // it and the node still offers it.
        String config = Api.config(token, mode, node, manualProto(node) ? chosenProto(node) : "",
            stablePace, dns, deviceId());
        // The config is stored on the UI thread just before askVpn, so startTunnel reads the
        // matching text; an attempt whose node is no longer the chosen one stores and asks nothing.
        runOnUiThread(() -> {
          if (node != Api.prefs(this).getInt("node_id", 0)) return;
          pendingConfig = config;
          askVpn();
        });
      } catch (Api.Closed e) {
        // Server says the account is no longer allowed. Stop the connect loop hard,
        // drop active locally so the membership poll doesn't restart it, and surface
        // the reason.
        wantConnected = false;
        lastActive = false;
        Api.prefs(this).edit().putBoolean("active", false).apply();
        VpnTunnel.detail = e.getMessage() == null ? getString(R.string.need_member) : e.getMessage();
        connecting = false;
        runOnUiThread(this::renderConnect);
      } catch (Exception e) {
        VpnTunnel.detail = e.getMessage() == null ? getString(R.string.config_failed) : e.getMessage();
        connecting = false;
        // Other failures keep wantConnected, so the same 1.5 s recover path as a dropped tunnel
        // retries within its budget.
        runOnUiThread(() -> { renderConnect(); if (wantConnected) { handler.removeCallbacks(recover); handler.postDelayed(recover, 1500); } });
      }
    }).start();
  }

  // The tunnel went down on its own, so reconnect automatically: up to two retries
  // with auto reconnect, then one more round with auto failover. Bounded, so it
  // cannot spin forever.
  private void recover() {
    // Stops when the user no longer wants a tunnel, the screen is closing or the tunnel is already
    // up; while an attempt is in flight, the check moves 1.5 s later.
    if (!wantConnected || isFinishing() || VpnTunnel.running) return;
    if (connecting) { handler.postDelayed(recover, 1500); return; }

    boolean reconnect = Api.prefs(this).getBoolean("auto_reconnect", true);
    boolean failover = Api.prefs(this).getBoolean("auto_failover", true);

    // Trace with both switches on: calls one and two use retries 1 and 2, and the third starts the
    // failover round with retries back at 0. Two more retries follow, and the sixth call gives up,
    // so five automatic attempts in all.
    if (reconnect && retries < 2) {
      retries++;
      connectStatus.setText(R.string.reconnecting);
      beginConnect();
      return;
    }
    if (failover && !failedOver) {
      // The failover round moves to a node on another line when there is one, resets the retry
      // count and reconnects through beginConnect.
      failedOver = true;
      retries = 0;
      connectStatus.setText(R.string.reconnecting);
      JSONObject other = nodeInfo.get(otherNode(Api.prefs(this).getInt("node_id", 0)));
      if (other != null) {
        Api.prefs(this).edit().putInt("node_id", other.optInt("id")).putString("node_name", other.optString("name")).apply();
        Toast.makeText(this, getString(R.string.unstable_switched, other.optString("name")), Toast.LENGTH_SHORT).show();
      }
      beginConnect();
      return;
    }
    // All attempts are used up - stop and say so, so the user knows nothing is
    // connected and why.
    if (reconnect || failover) {
      wantConnected = false;
      VpnTunnel.detail = getString(R.string.lines_unstable);
      renderConnect();
    }
  }

  // An available node on another line, else any other available node, else 0.
  private int otherNode(int avoid) {
    JSONObject current = nodeInfo.get(avoid);
    String avoidLine = current == null ? "" : lineOf(current);
    int fallback = 0;
    for (ArrayList<JSONObject> members : lineMembers.values()) {
      for (JSONObject node : members) {
        int id = node.optInt("id");
        if (id == avoid || !node.optBoolean("available", true)) continue;
        if (!avoidLine.equals(lineOf(node))) return id;
        if (fallback == 0) fallback = id;
      }
    }
    return fallback;
  }

  private void bindStable() {
    SwitchCompat reconnectSwitch = settingsPage.findViewById(R.id.switch_reconnect);
    SwitchCompat failoverSwitch = settingsPage.findViewById(R.id.switch_failover);
    RadioGroup paceGroup = settingsPage.findViewById(R.id.pace);
    RadioGroup dnsGroup = settingsPage.findViewById(R.id.dns_choice);

    reconnectSwitch.setChecked(Api.prefs(this).getBoolean("auto_reconnect", true));
    failoverSwitch.setChecked(Api.prefs(this).getBoolean("auto_failover", true));
    String savedPace = Api.prefs(this).getString("pace", "normal");
    // Unknown saved values fall back to normal pace and cloudflare DNS, the same defaults
    // beginConnect uses.
    paceGroup.check("steady".equals(savedPace) ? R.id.pace_steady
        : "fast".equals(savedPace) ? R.id.pace_fast : R.id.pace_normal);
    dnsGroup.check("google".equals(Api.prefs(this).getString("dns", "cloudflare"))
        ? R.id.dns_google : R.id.dns_cloudflare);

    // These two only change the summary; recover reads them again at every attempt.
    reconnectSwitch.setOnCheckedChangeListener((button, on) -> {
      Api.prefs(this).edit().putBoolean("auto_reconnect", on).apply();
      paintStableSummary();
    });
    failoverSwitch.setOnCheckedChangeListener((button, on) -> {
      Api.prefs(this).edit().putBoolean("auto_failover", on).apply();
      paintStableSummary();
    });
    paceGroup.setOnCheckedChangeListener((group, id) -> {
      String pace = id == R.id.pace_steady ? "steady" : id == R.id.pace_fast ? "fast" : "normal";
      // A re-report of the stored value is ignored, so only a real change stops the tunnel.
      if (pace.equals(Api.prefs(this).getString("pace", "normal"))) return;
      Api.prefs(this).edit().putString("pace", pace).apply();
      markStableChanged();
    });
    dnsGroup.setOnCheckedChangeListener((group, id) -> {
      String dns = id == R.id.dns_google ? "google" : "cloudflare";
      if (dns.equals(Api.prefs(this).getString("dns", "cloudflare"))) return;
      Api.prefs(this).edit().putString("dns", dns).apply();
      markStableChanged();
    });
    paintStableSummary();
  }

  private void paintStableSummary() {
    String pace = Api.prefs(this).getString("pace", "normal");
    int paceLabel = "steady".equals(pace) ? R.string.pace_steady
        : "fast".equals(pace) ? R.string.pace_fast : R.string.pace_normal;
    StringBuilder summary = new StringBuilder(getString(paceLabel));
    // Example: steady pace with only reconnect on reads as the steady label, a dot, then the
    // reconnect label.
    if (Api.prefs(this).getBoolean("auto_reconnect", true)) summary.append(" · ").append(getString(R.string.auto_reconnect));
    if (Api.prefs(this).getBoolean("auto_failover", true)) summary.append(" · ").append(getString(R.string.auto_failover));
    ((TextView) settingsPage.findViewById(R.id.stable_summary)).setText(summary.toString());
  }

  // Pace and DNS are sent along when the config is requested, so a change only
  // applies to the next connection. A live or pending tunnel is stopped so the
  // user reconnects with the new options.
  private void markStableChanged() {
    paintStableSummary();
    // With no tunnel up and no connect pending there is nothing to stop; the new values simply go
    // with the next request.
    if (!VpnTunnel.running && !connecting) return;
    // Unlike a guard change, wantConnected is cleared, so the user reconnects by tapping.
    wantConnected = false;
    handler.removeCallbacks(recover);
    connecting = false;
    VpnTunnel.detail = getString(R.string.stable_updated);
    startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
    renderConnect();
  }

  // Android shows its own permission dialog the first time VPN is used; the answer
  // arrives in onActivityResult.
  private void askVpn() {
    // An attempt cancelled while its config was fetched (expiry, sign-out, a new pace, DNS or line)
    // asks nothing.
    if (!wantConnected || !connecting) return;
    // prepare returns null once the user has granted consent, so the tunnel starts without a
    // dialog.
    Intent prepared = VpnService.prepare(this);
    if (prepared != null) startActivityForResult(prepared, VPN_REQUEST);
    else startTunnel();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) startTunnel();
    else if (requestCode == VPN_REQUEST) {
      connecting = false;
      VpnTunnel.detail = getString(R.string.allow_vpn);
      renderConnect();
    }
  }

  private void startTunnel() {
    String config;
    try {
      // If Filters.apply throws, the attempt ends with the guard_failed message and no service is
      // started.
      config = Filters.apply(this, pendingConfig);
    } catch (Exception e) {
      connecting = false;
      VpnTunnel.detail = getString(R.string.guard_failed);
      renderConnect();
      return;
    }
    Intent intent = new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_START);
    intent.putExtra("config", config);
    intent.putExtra("mode", Api.prefs(this).getString("mode", "smart"));
    // From Android 8 the tunnel is started as a foreground service; older releases use a plain
    // startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
    else startService(intent);
  }

  // One id per installation, kept in prefs: ANDROID_ID when it is usable, otherwise
  // a random UUID.
  private String deviceId() {
    String id = Api.prefs(this).getString("device_id", "");
    // A stored id of at least 8 characters is reused; a shorter or missing one is replaced once
    // and saved.
    if (id == null || id.length() < 8) {
      id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      // The fallback is a random UUID with its dashes removed, 32 hex characters.
      if (id == null || id.length() < 8) id = UUID.randomUUID().toString().replace("-", "");
      Api.prefs(this).edit().putString("device_id", id).apply();
    }
    return id;
  }

  // Fetch the new APK inside the app and hand it to the package installer. The file
  // lives in cache, served by FileProvider.
  private void downloadUpdate() {
    // Only a ready update is downloaded; without a download URL the download page opens.
    if (!updateReady) return;
    // A ready update with no download URL opens the download page in the browser instead.
    if (updateUrl.isEmpty()) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-app.example/download")));
      return;
    }
    // A second tap while a download runs is ignored.
    if (updating) return;
    updating = true;
    ((TextView) connectPage.findViewById(R.id.update_text)).setText(R.string.update_downloading);
    new Thread(() -> {
      // Always the same path, so each download overwrites the previous file.
      File target = new File(new File(getCacheDir(), "updates"), "app-update.apk");
      try {
        File dir = target.getParentFile();
        if (dir != null) dir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl).openConnection();
        // 15 s to connect and 120 s between reads, so a stalled link ends in the fallback path
        // instead of waiting without limit.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(120_000);
        connection.connect();
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(target)) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
        } finally {
          // disconnect runs even when the copy throws; try-with-resources closes both streams
          // first.
          connection.disconnect();
        }
        // A package that fails the signer check is deleted and turned into an exception, which
        // takes the browser fallback path.
        if (!signedLikeThisApp(target)) {
          target.delete();
          throw new IOException("Downloaded package does not match this app");
        }
        runOnUiThread(() -> {
          updating = false;
          // The authority is the package name plus .fileprovider and must match the app's declared
          // provider; the read grant lets the installer open the content URI.
          Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", target);
          Intent install = new Intent(Intent.ACTION_VIEW);
          install.setDataAndType(uri, "application/vnd.android.package-archive");
          install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(install);  // Android asks for "install unknown apps" the first time
        });
      } catch (Exception e) {
        // Downloading inside the app can fail (no space, flaky link). Fall back to the
        // browser so the update is still reachable rather than silently stuck.
        runOnUiThread(() -> {
          updating = false;
          ((TextView) connectPage.findViewById(R.id.update_text)).setText(R.string.update_failed);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-app.example/download")));
        });
      }
    }).start();
  }

  // The downloaded package must be this app, signed with the same certificate.
  private boolean signedLikeThisApp(File apk) {
    try {
      PackageManager pm = getPackageManager();
      // From Android 9 signer data comes from GET_SIGNING_CERTIFICATES; older releases use
      // GET_SIGNATURES.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
      PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
      // A file that does not read as a package, or carries another package name, fails at once.
      if (archive == null || !getPackageName().equals(archive.packageName)) return false;
      PackageInfo installed = pm.getPackageInfo(getPackageName(), flags);
      Signature[] offered = signers(archive, true);
      Signature[] current = signers(installed, false);
      if (offered == null || current == null || current.length == 0) return false;
      // Every signer of the installed app must appear among the archive's signers; the archive
      // side can include its rotation history, so an archive whose history holds the installed
      // certificate matches.
      return Arrays.asList(offered).containsAll(Arrays.asList(current));
    } catch (Exception e) {
      return false;
    }
  }

  private Signature[] signers(PackageInfo info, boolean withHistory) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (info.signingInfo == null) return null;
      // With a single signer and history requested, the whole certificate lineage is returned;
      // otherwise only the current signers.
      if (withHistory && !info.signingInfo.hasMultipleSigners())
        return info.signingInfo.getSigningCertificateHistory();
      return info.signingInfo.getApkContentsSigners();
    }
    // Before Android 9 only the signatures array is available.
    return info.signatures;
  }

  /**
   * The single repaint of the connect page, which every state change funnels into. Checks run in
   * this order: running, then connecting, then a pending message, then plain disconnected.
   */
  private void renderConnect() {
    String node = Api.prefs(this).getString("node_name", "");
    currentNode.setText(node.isEmpty() ? getString(R.string.pick_line) : node);

    if (VpnTunnel.running) {
      // A running tunnel always ends the connecting phase, whatever path started it.
      connecting = false;
      connectStatus.setText(getString(R.string.connected, modeLabel()));
      connectStatus.setTextColor(0xFF8EC5FF);
      currentNode.setTextColor(0xFFD6EBFF);
      connectButton.setText(R.string.disconnect);
      if (earth.getPhase() != EarthView.CONNECTED && earth.getPhase() != EarthView.CONNECTING) earth.showConnected();
    } else if (connecting) {
      connectStatus.setText(R.string.connecting);
      connectStatus.setTextColor(getColor(R.color.white));
      currentNode.setTextColor(getColor(R.color.white));
      connectButton.setText(R.string.connecting);
      if (earth.getPhase() != EarthView.CONNECTING) earth.playConnect();
    } else if (!VpnTunnel.detail.isEmpty()) {
      connectStatus.setText(VpnTunnel.detail);
      connectStatus.setTextColor(getColor(R.color.danger));
      currentNode.setTextColor(getColor(R.color.white));
      connectButton.setText(R.string.quick_connect);
    } else {
      connectStatus.setText(R.string.disconnected);
      connectStatus.setTextColor(getColor(R.color.danger));
      currentNode.setTextColor(getColor(R.color.white));
      connectButton.setText(R.string.quick_connect);
    }
    // A tunnel that was up winds the globe down; an attempt that ended without one just stops it.
    if (!VpnTunnel.running && !connecting) {
      if (earth.getPhase() == EarthView.CONNECTED) earth.playDisconnect();
      else if (earth.getPhase() == EarthView.CONNECTING) earth.showIdle();
    }
    // logTail is shown as is on every repaint.
    TextView log = connectPage.findViewById(R.id.connect_log); log.setText(VpnTunnel.logTail);
    protocolLabel.setText(protocolChoiceLabel(Api.prefs(this).getInt("node_id", 0)));
    highlightNodes();
    paintMap();
  }

  // Draw the map under the connection card: the selected node's region among all
  // regions on offer, lit while connected or connecting.
  private void paintMap() {
    RegionMapView map = connectPage.findViewById(R.id.region_map);
    TextView caption = connectPage.findViewById(R.id.map_caption);
    JSONObject current = nodeInfo.get(Api.prefs(this).getInt("node_id", 0));
    String region = current == null ? "" : current.optString("region", "");
    ArrayList<String> available = new ArrayList<>();
    // Distinct region names from the available nodes; nodes without a region are left out.
    for (JSONObject node : nodeInfo.values()) {
      String name = node.optString("region", "");
      if (!name.isEmpty() && !available.contains(name)) available.add(name);
    }
    // Connecting counts as connected here, so the map lights up as soon as an attempt starts.
    boolean connected = VpnTunnel.running || connecting;
    map.show(region, available, connected);
    if (connected && !region.isEmpty()) caption.setText(getString(R.string.map_ip, region));
    else if (connected) caption.setText(R.string.map_ip_auto);
    else caption.setText(R.string.map_wait);
  }

  private void logout() {
    // The tunnel is stopped before the session is dropped, and an attempt in flight starts nothing.
    wantConnected = false;
    if (VpnTunnel.running) startService(new Intent(this, VpnTunnel.class).setAction(VpnTunnel.ACTION_STOP));
    String token = Api.prefs(this).getString("token", "");
    // The token leaves prefs before the network call, which uses the old value held in token.
    Api.prefs(this).edit().remove("token").apply();
    // Best-effort server-side logout. The local wipe above must never be held up by
    // a slow or failed network call, so this runs detached.
    new Thread(() -> { try { Api.requestLogout(token); } catch (Exception ignored) {} }).start();
    startActivity(new Intent(this, AuthActivity.class));
    finish();
  }

  private int dp(int value) {
    // Example: 14 dp at density 2.75 is 38.5, rounded to 39 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  // Returns 0 for anything that doesn't parse instead of crashing on a malformed price.
  private double parsePrice(String text) {
    // Example: 99 parses to 99.0; empty or non-numeric text gives 0.
    try { return Double.parseDouble(text); } catch (NumberFormatException e) { return 0; }
  }

  // Near-whole values print without decimals, the rest with one decimal.
  private String trimPrice(double value) {
    // A value within 0.05 of a whole number prints as an integer. Example: 20.02 prints 20, and
    // 24.92 prints 24.9.
    if (Math.abs(value - Math.rint(value)) < 0.05) return String.valueOf((int) Math.rint(value));
    return String.format(Locale.US, "%.1f", value);
  }
}
