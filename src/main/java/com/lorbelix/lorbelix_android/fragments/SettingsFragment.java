/*
 * Builds the settings screen as a RecyclerView of section headers and setting rows, along with a
 * logout button that first moves the main navigation to live lessons. The list is assembled in
 * onResume once the profile promise resolves. The backend row appears only outside production, and
 * the promo-code row only when the profile allows codes. The adapter keeps the full list and a
 * visible list, and dataSetChanged drops every setting class that another setting asks to remove.
 * Rows render first from synchronous getters and then refresh when asynchronous values resolve. An
 * OnSettingResult event on the EventBus, or a finished row action, recomputes the list.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.events.OnSettingResult;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.services.SystemService;
import com.lorbelix.lorbelix_android.settings.AppVersionSetting;
import com.lorbelix.lorbelix_android.settings.BackendSetting;
import com.lorbelix.lorbelix_android.settings.FeedbackSetting;
import com.lorbelix.lorbelix_android.settings.LessonCalendarEnabledSetting;
import com.lorbelix.lorbelix_android.settings.LessonCalendarSelectionSetting;
import com.lorbelix.lorbelix_android.settings.LicencesSetting;
import com.lorbelix.lorbelix_android.settings.PrivacyPolicySetting;
import com.lorbelix.lorbelix_android.settings.ProfileDisplayNameSetting;
import com.lorbelix.lorbelix_android.settings.ProfileLanguageSetting;
import com.lorbelix.lorbelix_android.settings.PromoCodeSetting;
import com.lorbelix.lorbelix_android.settings.RateUsSetting;
import com.lorbelix.lorbelix_android.settings.RecommendationUserExperienceSetting;
import com.lorbelix.lorbelix_android.settings.RecommendationUserGoalSetting;
import com.lorbelix.lorbelix_android.settings.Setting;
import com.lorbelix.lorbelix_android.settings.SubscriptionSetting;
import com.lorbelix.lorbelix_android.settings.TermsSetting;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends MainPageFragment {
    /**
     * Created in onCreate rather than configureView, so the same adapter and its items are reused
     * whenever the view is rebuilt.
     */
    Adapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new Adapter(getContext(), getServices());
        // Pairs with the unregister in onDestroy; between the two calls, EventBus delivers
        // OnSettingResult posts to onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void configureView(View view, @Nullable Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.settings_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        view.findViewById(R.id.settings_logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When hosted inside a MainFragment, navigation moves to the live lessons page
                // before logout. Without such an ancestor, only the logout runs.
                MainFragment mainFragment = getAncestorFragment(MainFragment.class);
                if (mainFragment != null) {
                    mainFragment.changeNavigationPage(MainFragment.Page.LiveLessonsPage.getMenuItemId());
                }
                getServices().getLoginService().logout();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume from the current profile and flavor. The order of
        // additions is the display order, and each separator starts a new section.
        getServices().getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) {
                List<ItemOrSeparator<Setting>> items = new ArrayList<>();
                items.add(ItemOrSeparator.createSeparator(getString(R.string.settings_header_profile)));
                items.add(ItemOrSeparator.createItem(new ProfileDisplayNameSetting()));
                items.add(ItemOrSeparator.createItem(new ProfileLanguageSetting()));
                if (getServices().getSystemService().getFlavor() != SystemService.Flavor.Production) {
                    items.add(ItemOrSeparator.createItem(new BackendSetting()));
                }
                items.add(ItemOrSeparator.createSeparator(getString(R.string.settings_subscription)));
                items.add(ItemOrSeparator.createItem(new SubscriptionSetting()));
                // A null profile leaves out the promo code row instead of failing.
                if (profile != null && profile.isCanEnterCode()) {
                    items.add(ItemOrSeparator.createItem(new PromoCodeSetting()));
                }
                items.add(ItemOrSeparator.createSeparator(getString(R.string.settings_recommendations)));
                items.add(ItemOrSeparator.createItem(new RecommendationUserGoalSetting(getActivity().getSupportFragmentManager(), getServices())));
                items.add(ItemOrSeparator.createItem(new RecommendationUserExperienceSetting(getActivity().getSupportFragmentManager(), getServices())));
                items.add(ItemOrSeparator.createSeparator(getString(R.string.settings_calendar)));
                items.add(ItemOrSeparator.createItem(new LessonCalendarEnabledSetting()));
                items.add(ItemOrSeparator.createItem(new LessonCalendarSelectionSetting()));
                items.add(ItemOrSeparator.createSeparator(getString(R.string.settings_header_about)));
                items.add(ItemOrSeparator.createItem(new FeedbackSetting()));
                items.add(ItemOrSeparator.createItem(new RateUsSetting()));
                items.add(ItemOrSeparator.createItem(new TermsSetting()));
                items.add(ItemOrSeparator.createItem(new PrivacyPolicySetting()));
                items.add(ItemOrSeparator.createItem(new LicencesSetting()));
                items.add(ItemOrSeparator.createItem(new AppVersionSetting()));
                adapter.setItems(items);
                return null;
            }
        });
    }

    /**
     * A result from any setting may change which rows are removed or what they show, so the whole
     * visible list is recomputed.
     */
    public void onEvent(OnSettingResult event) {
        adapter.dataSetChanged();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_settings_black_24dp;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.profile_settings;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_settings;
    }

    @Override
    protected boolean isFullscreenFragment() {
        return false;
    }

    @Override
    protected Promise needsAttention(Services services) {
        return services.getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) throws Throwable {
                // Resolves to whether the profile's subscription has expired, and that result is
                // what this method returns.
                return profile.hasSubscriptionExpired();
            }
        });
    }

    /**
     * Shared by getItemViewType and onCreateViewHolder: separators map to the header type and all
     * other items to the setting type.
     */
    private static final int VIEW_TYPE_SETTING = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    public static class Adapter extends RecyclerView.Adapter<ViewHolderBase> {
        /**
         * allItems is the complete list passed to setItems. items is the filtered list the
         * RecyclerView reads, and dataSetChanged clears and refills it in place.
         */
        private List<ItemOrSeparator<Setting>> allItems = new ArrayList<>();
        private List<ItemOrSeparator<Setting>> items = new ArrayList<>();
        private final Context context;
        private final Services services;

        public Adapter(Context context, Services services) {
            this.context = context;
            this.services = services;
        }

        @Override
        public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_SETTING) {
                View view = LayoutInflater.from(context).inflate(R.layout.list_item_setting, parent, false);
                final SettingViewHolder holder = new SettingViewHolder(view);
                // Set once for each holder and reads holder.setting at click time, so it acts on
                // whatever setting the recycled holder is currently bound to. After the action's
                // promise resolves, the list is recomputed, since an action can change which
                // settings are removed.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.setting.action(context, services).then(new Promise.Callback() {
                            @Override
                            public Object run(Object ignored) {
                                dataSetChanged();
                                return null;
                            }
                        });
                    }
                });
                return holder;
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.list_item_setting_header, parent, false);
                return new HeaderViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolderBase holder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_SETTING) {
                final SettingViewHolder viewHolder = (SettingViewHolder) holder;
                final Setting setting = items.get(position).getItem();

                // Synchronous values fill the row immediately so it is not blank while the
                // asynchronous values load.
                String nameSync = setting.getNameSync(context, services);
                String valueSync = setting.getValueSync(context, services);
                boolean clickableSync = setting.isClickableSync(context, services);
                boolean checkedSync = setting.isCheckedSync(context, services);
                boolean needsAttentionSync = setting.needsAttentionSync(context, services);

                viewHolder.setting = setting;
                viewHolder.index = position;
                viewHolder.name.setText(nameSync);
                viewHolder.value.setText(valueSync);
                // A null value hides the value text view completely instead of showing an empty
                // line.
                viewHolder.value.setVisibility(valueSync == null ? View.GONE : View.VISIBLE);
                viewHolder.itemView.setClickable(clickableSync);
                // Checkbox rows reuse the chevron ImageView for the check icon, so a non-clickable
                // checkbox row hides its check icon too.
                viewHolder.chevron.setVisibility(clickableSync ? View.VISIBLE : View.GONE);
                viewHolder.attention.setVisibility(needsAttentionSync ? View.VISIBLE : View.GONE);
                if (viewHolder.setting.getType() == Setting.Type.Checkbox) {
                    viewHolder.chevron.setImageResource(checkedSync ? R.drawable.check_on : R.drawable.check_off);
                } else {
                    viewHolder.chevron.setImageResource(R.drawable.chevron_right);
                }

                // Promise.all waits for all five values, and spread passes them in the same order
                // they are listed. Holders are recycled during scrolling, so the callback first
                // makes sure this holder is still bound to the same setting before it overwrites
                // anything.
                Promise.all(
                        setting.getName(context, services),
                        setting.getValue(context, services),
                        setting.isClickable(context, services),
                        setting.isChecked(context, services),
                        setting.needsAttention(context, services)
                ).spread(new Promise.Spread5<String, String, Boolean, Boolean, Boolean>() {
                    @Override
                    public Object run(String name, String value, Boolean clickable, Boolean checked, Boolean attention) throws Throwable {
                        // Check if view is still representing the same setting
                        if (viewHolder.setting != setting)
                            return null;

                        viewHolder.name.setText(name);
                        viewHolder.value.setText(value);
                        viewHolder.value.setVisibility(value == null ? View.GONE : View.VISIBLE);
                        // Replaces the synchronous clickable, visibility and attention states with
                        // the resolved ones. The check icon set above is not updated here.
                        viewHolder.itemView.setClickable(clickable);
                        viewHolder.chevron.setVisibility(clickable ? View.VISIBLE : View.GONE);
                        viewHolder.attention.setVisibility(attention ? View.VISIBLE : View.GONE);
                        return null;
                    }
                });

            } else {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                TextView textView = header.text;
                // The first header has no top padding so the list does not begin with a gap. Every
                // later header gets the dimension's top padding to separate it from the section
                // above.
                if (position == 0) {
                    textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), textView.getPaddingBottom());
                } else {
                    int topPadding = context.getResources().getDimensionPixelSize(R.dimen.list_item_setting_header_top_padding);
                    textView.setPadding(textView.getPaddingLeft(), topPadding, textView.getPaddingRight(), textView.getPaddingBottom());
                }
                textView.setText(items.get(position).getSeparatorText());
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position).isSeparator()) {
                return VIEW_TYPE_HEADER;
            } else {
                return VIEW_TYPE_SETTING;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(List<ItemOrSeparator<Setting>> items) {
            allItems = items;
            dataSetChanged();
        }

        public void dataSetChanged() {
            // Collects, across all settings, the classes that any of them asks to remove.
            Set<Class<? extends Setting>> removesSettings = new HashSet<>();
            items.clear();
            // Scans allItems, so a setting still counts even if another setting removes it.
            // Example: if A removes B and B removes A, both rows disappear.
            for (ItemOrSeparator<Setting> item : allItems) {
                if (!item.isSeparator()) {
                    Set<Class<? extends Setting>> removes = item.getItem().removesSettings(context, services);
                    if (removes != null) {
                        removesSettings.addAll(removes);
                    }
                }
            }
            // Separators are always kept, so a section whose rows are all removed still shows its
            // header. Settings are matched by exact class, so a subclass of a removed class stays.
            for (ItemOrSeparator<Setting> item : allItems) {
                if (item.isSeparator()) {
                    items.add(item);
                } else if (!removesSettings.contains(item.getItem().getClass())) {
                    items.add(item);
                }
            }
            // Rebinds every row, which fetches each setting's synchronous and asynchronous values
            // again.
            notifyDataSetChanged();
        }
    }

    public static class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    public static class SettingViewHolder extends ViewHolderBase {
        /**
         * Set on each bind and compared by identity in the asynchronous callback to discard
         * results for a setting the holder no longer shows.
         */
        public Setting setting;
        public int index;
        public final TextView name;
        public final TextView value;
        public final ImageView chevron;
        public final View attention;

        public SettingViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.list_item_setting_name);
            value = (TextView) itemView.findViewById(R.id.list_item_setting_value);
            chevron = (ImageView) itemView.findViewById(R.id.list_item_setting_chevron);
            attention = itemView.findViewById(R.id.list_item_setting_attention);
        }
    }

    public static class HeaderViewHolder extends ViewHolderBase {
        public final TextView text;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.list_item_setting_header_text);
        }
    }
}
