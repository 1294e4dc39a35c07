/*
 * Lists the files in an otaupdate folder beside the app's external cache directory. A tap selects
 * a file, a long-press offers to delete it, and the upload button passes the selected path to the
 * host OTAToolsActivity to start an update. onAttach derives the folder and caches the host
 * activity and application. onCreateView wires the views and listeners, fills the list and
 * registers a BLE listener under the tag "OTAUpdateFragment", which onDestroy unregisters. The
 * selected path is shared by the adapter, which draws the checked icon from it, and by the upload
 * checks; the host's needRefresh flag tells onResume to rebuild the list.
 */
package com.jaltato.tenglingcar.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jaltato.tenglingcar.PhoneApplication;
import com.jaltato.tenglingcar.R;
import com.jaltato.tenglingcar.activitys.OTAToolsActivity;
import com.jaltato.tenglingcar.ble.BleCTools;
import com.jaltato.tenglingcar.utils.FileUtils;
import com.jaltato.tenglingcar.utils.ToastUtils;
import com.jaltato.tenglingcar.views.CustomDialog;

import java.io.File;
import java.util.ArrayList;

public class OTAUpdateFragment extends Fragment {


    private Context context;

    private View rootView;
    private ListView fileList;
    private Button uploadButton;
    private TextView deviceNameText;
    private PhoneApplication app;
    private OTAToolsActivity activity;
    /**
     * Always ends with a slash, because refreshFileList builds each file path by plain
     * concatenation of this folder and a file name.
     */
    private String otaDirectory ; // SD卡上的OTA目录
    /**
     * Created once in initViews and kept, so a recreated view reuses the same adapter over the
     * same fileItems list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private FileAdapter adapter = null;
    private ArrayList<FileItem> fileItems = new ArrayList<>();

    /**
     * Absolute path of the last tapped row, null until the first tap. getView compares rows to it
     * by string equality to pick the checked icon.
     */
    private String selectedPath;



//    监听蓝牙状态变化
    private BleCTools.BleListener bleListener = new BleCTools.BleListener() {
        @Override
        public void onBleState(int state, int status) {

            // On every state callback the host refreshes its state while connected. A connected
            // link whose tools are not yet initialized is then initialized with true. The other
            // callbacks below do nothing here.
            if (BleCTools.getInstance(app).isConnected()) {
                activity.updateState();
            }

            if (!BleCTools.getInstance(context).isInitialized() && BleCTools.getInstance(app).isConnected()) {
                BleCTools.getInstance(context).initialize(true);
            }
        }

        @Override
        public void getdate(byte[] values, int vaLength) {

        }

        @Override
        public void onBleHealderMsg() {

        }

        @Override
        public void onBleCommonMsg(int type) {

        }

        @Override
        public void onBleMsg(int type, String msg) {

        }
    };


    /**
     * Runs on view creation and on resume when the host asks. It updates the device label, clears
     * the host's refresh flag, reloads file names from disk and redraws.
     */
    @SuppressLint({"NotifyDataSetChanged", "MissingPermission"})
    private void refreshFileList(){

        if (BleCTools.getInstance(context).connectedDevice != null && !TextUtils.isEmpty(BleCTools.getInstance(context).connectedDevice.getName())) {
            deviceNameText.setText("当前设备:  " + BleCTools.getInstance(context).connectedDevice.getName());
        }else{
            deviceNameText.setText("当前设备: 未连接 ");
        }


        activity.needRefresh = false;

        fileItems.clear();
        String[] fileNames = FileUtils.listFileNames(new File(otaDirectory));
        if (fileNames != null) {

            // Walks the names backwards, so the list shows them in reverse of the order
            // listFileNames returns. For example, names [a, b, c] become rows c, b, a.
            for (int i = fileNames.length - 1; i >= 0; i--) {
                File file = new File(otaDirectory+fileNames[i]);
                FileItem item = new FileItem(file.getName(), file.getAbsolutePath());
                fileItems.add(item);
            }
        }
        // The null check covers a call before initViews. In onCreateView, initViews always runs
        // first.
        activity.updateState();
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        fileList = rootView.findViewById(R.id.list);
        uploadButton = rootView.findViewById(R.id.up_date_btn);
        deviceNameText = rootView.findViewById(R.id.device);
        if (adapter == null) {
            adapter = new FileAdapter();
        }
        fileList.setAdapter(adapter);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in a fixed order and each shows a toast and stops: link
                // connected, a file selected, a .ufw suffix, the file present on disk, then the
                // BLE tools initialized.
                if (!BleCTools.getInstance(context).isConnected()) {
                    ToastUtils.Companion.show(context,"蓝牙未连接请先连接蓝牙", Gravity.CENTER);
                    return;
                }
                if (TextUtils.isEmpty(selectedPath)) {
                    ToastUtils.Companion.show(context,"请选择升级文件", Gravity.CENTER);
                    return;
                }
                if (!TextUtils.isEmpty(selectedPath) && !selectedPath.endsWith(".ufw")) {
                    ToastUtils.Companion.show(context,"请选择正确的OTA升级文件", Gravity.CENTER);
                    return;
                }

                File file = new File(selectedPath);

                if (!file.exists()) {
                    ToastUtils.Companion.show(context,"当前文件不存在:"+selectedPath, Gravity.CENTER);
                    return;
                }

                // When the tools are not initialized yet, this tap only starts initialization. The
                // user has to tap again to actually start the update.
                if (!BleCTools.getInstance(context).isInitialized()) {
                    BleCTools.getInstance(context).initialize(true);
                    ToastUtils.Companion.show(context,"初始化中...", Gravity.CENTER);
                    return;
                }

                activity.startUpdate(file.getAbsolutePath());

            }
        });
    }




    /**
     * Reads fileItems and selectedPath from the fragment directly, so any change to them needs
     * notifyDataSetChanged to show.
     */
    class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return fileItems.size();
        }

        @Override
        public Object getItem(int position) {
            return fileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileViewHolder holder;
            // A new row is inflated only when no recycled view is offered. Its views are found
            // once and cached in a holder stored as the view's tag.
            if (convertView == null) {
                holder = new FileViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_file_item, parent, false);
                holder.nameText = convertView.findViewById(R.id.file_name);
                holder.iconView = convertView.findViewById(R.id.file_img);
                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }
            // A row shows the selected icon when its path matches selectedPath and the unselected
            // icon otherwise. Recycled rows are therefore always reset.
            if (selectedPath != null && selectedPath.equals(fileItems.get(position).path)) {
                holder.iconView.setImageResource(R.mipmap.icon_xuanzhong);
            } else {
                holder.iconView.setImageResource(R.mipmap.icon_weixuanzhong);
            }
            holder.nameText.setText(fileItems.get(position).name);
            return convertView;
        }

        private class FileViewHolder {
            TextView nameText;
            ImageView iconView;
        }
    }



    private void bindListeners() {
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redrawing every row is what clears the old row's selected icon and checks the
                // new one.
                selectedPath = fileItems.get(position).path;
                adapter.notifyDataSetChanged();

            }

        });
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 获取长按的项的路径
                String selectedPath = fileItems.get(position).path;
                // The local selectedPath declared just above shadows the field, so a long-press
                // leaves the current selection unchanged.
                File file = new File(selectedPath);
                // 在这里处理长按事件
                showDeleteDialog(file,position);
                return true;
            }
        });

    }


//    一个自定义的 Java 类，表示文件项
    private class FileItem {
        /**
         * name is the file's last path segment and path is its absolute path. The upload check and
         * the delete dialog use path.
         */
        public String name;
        public String path;
        public FileItem(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }


    /**
     * Built lazily on the first long-press and reused afterwards. Later calls only replace the
     * message text.
     */
    private CustomDialog deleteDialog = null;
    /**
     * 提示删除弹窗
     * @param file 待删除的文件
     * @param position 文件在列表中的位置
     */
    private void showDeleteDialog(File file, int position){

        if(deleteDialog == null){
            deleteDialog = new CustomDialog(getActivity());
            deleteDialog.setTitleText("删除");
            deleteDialog.setMessageText("是否删除：" + file.getName());
            deleteDialog.setConfirmText("确定");
            deleteDialog.setCancelText("取消");
        }else{
            deleteDialog.setMessageText("是否删除：" + file.getName());
        }

        // The listener is replaced on every call, so confirming acts on the file and position of
        // the latest long-press.
        deleteDialog.setOnDialogActionClickListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onConfirmClick() {
                if(file.exists()){
                    // The row is removed only when the file existed and the delete returned true.
                    // Otherwise the dialog closes with no change and no message.
                    if(file.delete()){
                        //删除成功
                        fileItems.remove(position);
                        ToastUtils.Companion.show(context,"删除成功", Gravity.CENTER);
                        adapter.notifyDataSetChanged();

                    }
                }
            }

            @Override
            public void onCancelClick() {

            }


            @Override
            public void onTextTitleClick() {

            }
        });

        // Any exception thrown while showing the dialog is swallowed, and the isShowing check
        // avoids a second show.
        try {
            if(!(deleteDialog.isShowing())){
                deleteDialog.show();
            }
        }catch (Exception e){

        }

    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Uses the parent of the external cache directory. For a cache dir of
        // .../Android/data/<pkg>/cache the folder is .../Android/data/<pkg>/otaupdate/.
        otaDirectory =  context.getExternalCacheDir().getParent()+"/otaupdate/";
        app = (PhoneApplication)getActivity().getApplication();
        // The host must be an OTAToolsActivity, because the fragment calls its updateState,
        // startUpdate and needRefresh.
        activity = (OTAToolsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated only once and reused. Views, listeners and the file list are
        // still rebound on every call.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.ota_update_fragment, container, false);
        }


        initViews();
        bindListeners();
        refreshFileList();


        // The tag passed here must match the one used to unregister in onDestroy.
        BleCTools.getInstance(context).registerListener(bleListener, "OTAUpdateFragment");

        if (TextUtils.isEmpty(app.deviceInfo.address)) {
            BleCTools.getInstance(app).isConnected();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BleCTools.getInstance(context).unregisterListener(bleListener, "OTAUpdateFragment");

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when the host has set needRefresh; refreshFileList clears the flag again.
        if (activity.needRefresh){
            refreshFileList();
        }

    }
}
