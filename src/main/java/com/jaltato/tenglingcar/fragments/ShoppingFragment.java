/*
 * Builds a shop page from hard-coded ShopInfo lists: a banner ViewPager2 with a tab indicator that
 * advances every 3000 ms, a horizontal row of vehicles and a two-column grid of accessories.
 * onCreateView inflates the layout, then initData fills the three lists and wires the views and
 * adapters, then startBannerAutoScroll attaches the indicator and posts the first scroll message.
 * Every item tap goes to openShopInfo, which starts ShopInfoActivity with the item parceled in a
 * Bundle. Each adapter's setItems stores the fragment's own list object, so the adapters and the
 * click handlers index the same lists.
 */
package com.jaltato.tenglingcar.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.tenglingcar.PhoneApplication;
import com.jaltato.tenglingcar.R;
import com.jaltato.tenglingcar.activitys.BaseActivity;
import com.jaltato.tenglingcar.activitys.ShopInfoActivity;
import com.jaltato.tenglingcar.bean.ShopInfo;

import java.util.ArrayList;

public class ShoppingFragment extends Fragment {

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private RecyclerView carRecyclerView;
    private RecyclerView accessoryRecyclerView;
    private ViewPagerAdapter viewPagerAdapter;
    private MyRecyclerViewAdapter carAdapter;
    private Context context;
    private View rootView = null;
    /**
     * Page index the scroll loop computes each tick. It is reset to 0 once it reaches the banner
     * count.
     */
    private int currentPage = 0;
    private ArrayList<ShopInfo> bannerList = new ArrayList<>();
    private ArrayList<ShopInfo> accessoryList = new ArrayList<>();
    private ArrayList<ShopInfo> carList = new ArrayList<>();
    /**
     * The message code the auto-scroll handler reacts to. Any other code is passed to the default
     * handling only.
     */
    private static final int MSG_SCROLL = 1;
    private PhoneApplication app;

    private void startBannerAutoScroll() {

        // The empty configure callback leaves each tab without text or icon, one tab per page.
        // attach needs the pager's adapter already set, which initData does first.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
        }).attach();

        // The first page change happens 3000 ms after the view is created. Each later tick posts
        // the next one.
        autoScrollHandler.sendEmptyMessageDelayed(MSG_SCROLL,3000);
    }


    /**
     * A self-reposting loop on the main thread. Each tick advances one page and schedules the next
     * one 3000 ms later. It keeps running while the fragment is paused and stops when
     * onDestroyView or onDestroy removes the messages.
     */
    private Handler autoScrollHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if(msg.what == MSG_SCROLL){
                // Wraps at the end: with the four banners, page 3 gives 4, which is not below 4,
                // so the pager goes back to page 0. An empty banner list keeps it at 0.
                currentPage = viewPager.getCurrentItem()+1;

                if(currentPage >= bannerList.size()){
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage);
                autoScrollHandler.sendEmptyMessageDelayed(MSG_SCROLL,3000);
            }
        }
    };

    /**
     * Clears the lists first, so running again on a new view does not append a second copy of each
     * item.
     */
    private void initData(){

        bannerList.clear();
        accessoryList.clear();
        carList.clear();


        // Banners use type 0 and the other lists type 1. The vehicle and accessory adapters fill
        // name and price only when type is not 0.
        bannerList.add(new ShopInfo(0,R.mipmap.peijian4,"M3","2500¥"));
        bannerList.add(new ShopInfo(0,R.mipmap.car4,"豪车","5500¥"));
        bannerList.add(new ShopInfo(0,R.mipmap.car5,"电摩","9900¥"));
        bannerList.add(new ShopInfo(0,R.mipmap.peijian3,"显示屏","5500¥"));

        carList.add(new ShopInfo(1,R.mipmap.car1,"电动车","2500¥"));
        carList.add(new ShopInfo(1,R.mipmap.car2,"豪车","5500¥"));
        carList.add(new ShopInfo(1,R.mipmap.car3,"超能版","9900¥"));
        carList.add(new ShopInfo(1,R.mipmap.car4,"长续航","3500¥"));
        carList.add(new ShopInfo(1,R.mipmap.car5,"经典款","4500¥"));
        carList.add(new ShopInfo(1,R.mipmap.m3,"M3","6500¥"));
        carList.add(new ShopInfo(1,R.mipmap.m1x2,"M1二代","6500¥"));


        accessoryList.add(new ShopInfo(1,R.mipmap.peijian1,"超亮大灯","1500¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.peijian5,"经典头库","5500¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.peijian2,"超清显示屏","5500¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.m3,"M3","6500¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.peijian3,"智能云盒","9900¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.peijian4,"3C头盔","5500¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.peijian6,"智能头盔","6599¥"));
        accessoryList.add(new ShopInfo(1,R.mipmap.peijian6,"语音盒子","7500¥"));

        // 找到ViewPager2和TabIndicator的实例
        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        tabLayout = rootView.findViewById(R.id.tabIndicator);

        // 设置ViewPager2的适配器
        viewPagerAdapter=new ViewPagerAdapter();
        // The position is the one captured when the page was bound, and it indexes bannerList.
        viewPagerAdapter.setOnItemClickListener(new ViewPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openShopInfo(bannerList.get(position));
            }
        });
        viewPagerAdapter.setItems(bannerList);
        viewPager.setAdapter(viewPagerAdapter);
        // Each addItemDecoration call adds one more decoration to that view. initData runs once
        // per created view, on freshly found views.
        viewPager.addItemDecoration(new SpacesItemDecoration(20));

        carRecyclerView = rootView.findViewById(R.id.recyclerView_car);
        // A LinearLayoutManager makes SpacesItemDecoration treat the first row as a single item.
        // In this horizontal row only position 0 gets top spacing.
        carRecyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
        carAdapter = new MyRecyclerViewAdapter();
        carAdapter.setItems(carList);
        carRecyclerView.setAdapter(carAdapter);
        carRecyclerView.addItemDecoration(new SpacesItemDecoration(10));

        carAdapter.setOnItemClickListener(new MyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Toast.makeText(context,"整车："+position+":"+carList.get(position).name,Toast.LENGTH_SHORT).show();
                openShopInfo(carList.get(position));
            }
        });


        accessoryRecyclerView = rootView.findViewById(R.id.recyclerView_peijian);
        // With two spans, positions 0 and 1 form the first row and get top spacing from the
        // decoration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context,2);
        accessoryRecyclerView.setLayoutManager(gridLayoutManager);
        PeijianRecyclerViewAdapter accessoryAdapter = new PeijianRecyclerViewAdapter();
        accessoryAdapter.setItems(accessoryList);
        accessoryRecyclerView.setAdapter(accessoryAdapter);
        accessoryRecyclerView.addItemDecoration(new SpacesItemDecoration(20));

        accessoryAdapter.setOnItemClickListener(new PeijianRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Toast.makeText(context,"配件："+position+":"+accessoryList.get(position).name,Toast.LENGTH_SHORT).show();
                openShopInfo(accessoryList.get(position));
            }
        });

        // Turns off nested scrolling for the grid.
        accessoryRecyclerView.setNestedScrollingEnabled(false);

    }

    /**
     * ShopInfo must be Parcelable for putParcelable. The receiver has to read the "bundle" extra
     * and then the "shop_info" key inside it.
     */
    private void openShopInfo(ShopInfo shopInfo){
        Bundle bundle = new Bundle();
        bundle.putParcelable("shop_info",shopInfo);
        Intent shopInfoActivity = new Intent(context,ShopInfoActivity.class);
        shopInfoActivity.putExtra("bundle",bundle);
        context.startActivity(shopInfoActivity);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Assumes the hosting activity is a BaseActivity; any other host makes this cast throw.
        app = (PhoneApplication)(((BaseActivity) context).getApplication());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImmersionBar.with(this).init();
        // Inflates with the container's context and dereferences container, so the fragment
        // expects to be placed in a parent view.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_shopping,container,false);


        initData();
        // Must follow initData, because the tab mediator and the scroll loop use the pager and
        // adapter set up there.
        startBannerAutoScroll();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loop turns this view's pager; onCreateView starts a new one with the next view.
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears any tick still queued, in case onDestroyView did not already do so.
        autoScrollHandler.removeCallbacksAndMessages(null);


        // Detaches the adapter and views before dropping the pager reference. After this the
        // scroll loop must not run, since it dereferences viewPager.
        viewPager.setAdapter(null);
        // clearViewTranslationCallback exists only from API level 31 (S), so it is guarded by the
        // SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            viewPager.clearViewTranslationCallback();

        }
        viewPager.removeAllViews();

        viewPager = null;

    }

    /**
     * 轮播图适配器
     */
    public static class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {
        /**
         * After setItems this is the fragment's bannerList object itself, not a copy.
         */
        private ArrayList<ShopInfo> items = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            ShopInfo shopInfo = items.get(position);
            holder.imageView.setImageResource(shopInfo.imageRes);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // position is fixed at bind time; a later change to the list without a
                        // rebind leaves it stale in the listener.
                        listener.onItemClick(position);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stores the reference without notifying. The fragment calls it before setAdapter, so the
         * first layout sees the items.
         */
        public void setItems(ArrayList<ShopInfo> items) {
            this.items = items;
        }

        /**
         * Only the image is set in onBindViewHolder; nameText and moneyText are looked up but
         * never filled for banners.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            public TextView nameText;
            public TextView moneyText;

            public ViewHolder(@NonNull View view) {
                super(view);
                imageView = view.findViewById(R.id.image);
                nameText = view.findViewById(R.id.name);
                moneyText = view.findViewById(R.id.money);
            }

        }

        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener){
            this.listener=listener;
        }

        private interface OnItemClickListener{
            void onItemClick(int position);
        }

    }

    // 整车适配器
    public static class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
        /**
         * Holds the vehicle list. It differs from the banner adapter in its row layout and in
         * showing name and price.
         */
        private ArrayList<ShopInfo> items = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item2, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ShopInfo shopInfo = items.get(position);
            holder.imageView.setImageResource(shopInfo.imageRes);
            // Views are made visible and filled only when type is not 0. For type 0 they keep
            // whatever state they had from inflation or from a previous bind.
            if (items.get(position).type!=0){
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(items.get(position).name);

                holder.moneyText.setVisibility(View.VISIBLE);
                holder.moneyText.setText(items.get(position).price);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onItemClick(position);
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        public void setItems(ArrayList<ShopInfo> items) {
            this.items = items;
        }
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            public TextView nameText;
            public TextView moneyText;
            public ViewHolder(@NonNull View view) {
                super(view);
                imageView = view.findViewById(R.id.image);
                nameText = view.findViewById(R.id.name);
                moneyText = view.findViewById(R.id.money);
            }
        }
        private OnItemClickListener listener;
        public void setOnItemClickListener(OnItemClickListener listener){
            this.listener=listener;
        }
        private interface OnItemClickListener{
            void onItemClick(int position);
        }
    }
    //配件适配器
    public static class PeijianRecyclerViewAdapter extends RecyclerView.Adapter<PeijianRecyclerViewAdapter.ViewHolder> {
        /**
         * Holds the accessory list and binds the same way as the vehicle adapter, with its own
         * item layout.
         */
        private ArrayList<ShopInfo> items = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item3, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ShopInfo shopInfo = items.get(position);
            holder.imageView.setImageResource(shopInfo.imageRes);
            // Same type rule as the vehicle adapter: every accessory is type 1, so name and price
            // always show.
            if (items.get(position).type!=0){
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(items.get(position).name);

                holder.moneyText.setVisibility(View.VISIBLE);
                holder.moneyText.setText(items.get(position).price);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onItemClick(position);
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        public void setItems(ArrayList<ShopInfo> items) {
            this.items = items;
        }
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            public TextView nameText;
            public TextView moneyText;
            public ViewHolder(@NonNull View view) {
                super(view);
                imageView = view.findViewById(R.id.image);
                nameText = view.findViewById(R.id.name);
                moneyText = view.findViewById(R.id.money);
            }
        }
        private OnItemClickListener listener;
        public void setOnItemClickListener(OnItemClickListener listener){
            this.listener=listener;
        }
        private interface OnItemClickListener{
            void onItemClick(int position);
        }
    }
    /**
     * Gives every item left, right and bottom spacing, and gives top spacing only to the first row:
     * the first span count items of a grid, else the item at position 0. With 20 px, two
     * side-by-side items are 40 px apart (20 right plus 20 left), while stacked items are 20 px
     * apart because only the bottom edge adds space.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Spacing in pixels, applied to left, right and bottom of every item and to the top of the
         * first row only.
         */
        private int spacing;
        public SpacesItemDecoration(int space) {
            this.spacing = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            //设置偏移量
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            // Grid managers use their span count as the first-row size; every other manager counts
            // one item.
            int firstRow = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
            if (parent.getChildLayoutPosition(view) < firstRow) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
