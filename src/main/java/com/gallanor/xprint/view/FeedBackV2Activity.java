/*
 * Gathers a problem category from a two-entry spinner, one problem from the matching two-column
 * list, a description and up to four photo paths returned by AlbumListActivity. sendFeedback
 * checks these, reads each photo into Base64 inside a JSON body and posts it through the API
 * client as form fields. A loading dialog stays up until the main-thread callback arrives, and the
 * screen closes on success. mProblem and mPhotoPaths are shared by the listeners and both
 * adapters, and each change to them is followed by a notify so the lists redraw.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈：选择软件或硬件问题、填写描述（最多200字）、附上最多4张照片（经相册选择），提交到服务器。
 */
public class FeedBackV2Activity extends BaseView {
    /**
     * Tags the album picker's result so onActivityResult ignores any other.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 2020;
    /**
     * Caps both the list and the grid; once the cap is reached the add cell disappears.
     */
    private static final int MAX_PHOTO_COUNT = 4;
    private static final int MAX_TEXT_LENGTH = 200;
    /**
     * Index 0 shows the software list and index 1 the hardware list.
     */
    private static final String[] PROBLEM_TYPES = {"软件问题", "硬件问题"};
    private static final String[] SOFTWARE_PROBLEMS = {"无法打印", "应用闪退", "AR扫描无效果", "其他"};
    private static final String[] HARDWARE_PROBLEMS = {"无法连接打印机", "卡纸", "无法充电", "其他"};

    @BindView(R.id.feed_back_photo_group)
    public GridView mPhotoGroup;
    @BindView(R.id.feed_back_software_group)
    public RecyclerView mSoftwareGroup;
    @BindView(R.id.feed_back_hardware_group)
    public RecyclerView mHardwareGroup;
    @BindView(R.id.feed_back_text_length_calculator)
    public TextView mTextLenCalculator;
    @BindView(R.id.feed_back_description)
    public EditText mDescription;
    @BindView(R.id.tv_num)
    public TextView tv_num;
    @BindView(R.id.spinner)
    public Spinner spinner;
    @BindView(R.id.iv_tag)
    public ImageView iv_tag;
    @BindView(R.id.tv_version)
    public TextView tv_version;
    @BindView(R.id.linear_hw)
    public LinearLayout linear_hw;
    @BindView(R.id.linear_sw)
    public LinearLayout linear_sw;

    /**
     * Grid position i shows mPhotoPaths at index i, and the cell after the last one is the add
     * cell.
     */
    private ArrayList<String> mPhotoPaths = new ArrayList<>();
    /**
     * Null until a row is tapped, and reset whenever the spinner changes, so a problem from one
     * list is never sent under the other type.
     */
    private String mProblem;
    private PhotoAdapter mPhotoAdapter = new PhotoAdapter();
    private ProblemAdapter mSoftwareAdapter = new ProblemAdapter(SOFTWARE_PROBLEMS);
    private ProblemAdapter mHardwareAdapter = new ProblemAdapter(HARDWARE_PROBLEMS);
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_v2);
        ButterKnife.bind(this);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_version.setText("V 1.1.30");
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PROBLEM_TYPES));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 切换问题类型时清除已选的问题
                linear_sw.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                linear_hw.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                // Android also calls this once when the spinner first gets its adapter, so the
                // screen opens on the software list with nothing chosen.
                mProblem = null;
                // Both lists refresh so the hidden one loses its checkmark as well.
                mSoftwareAdapter.notifyDataSetChanged();
                mHardwareAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSoftwareGroup.setLayoutManager(new GridLayoutManager(this, 2));
        mSoftwareGroup.setAdapter(mSoftwareAdapter);
        mHardwareGroup.setLayoutManager(new GridLayoutManager(this, 2));
        mHardwareGroup.setAdapter(mHardwareAdapter);

        // The filter stops typing and pasting past 200 characters, so the counter never goes
        // beyond 200/200.
        mDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TEXT_LENGTH)});
        mTextLenCalculator.setText("0/" + MAX_TEXT_LENGTH);
        mDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw text, spaces included, while sendFeedback trims it before
                // checking.
                mTextLenCalculator.setText(s.length() + "/" + MAX_TEXT_LENGTH);
            }
        });

        mPhotoGroup.setAdapter(mPhotoAdapter);
        mPhotoGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 最后一格是添加照片，点已选的照片则移除它
                if (position == mPhotoPaths.size()) {
                    Intent intent = new Intent(FeedBackV2Activity.this, AlbumListActivity.class);
                    intent.putExtra(AlbumListActivity.EXTRA_FROM_FEEDBACK, true);
                    // Tells the picker how many photos are already chosen.
                    intent.putExtra("Has_Select_Count", mPhotoPaths.size());
                    startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
                } else {
                    // Removes at once with no confirmation; later photos shift one cell left.
                    mPhotoPaths.remove(position);
                    showPhotos();
                }
            }
        });
        showPhotos();

        findViewById(R.id.tittle_bar_menu).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_FeedBackVC_send") {
            @Override
            public void onNoDoubleClick(View v) {
                sendFeedback();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_PHOTO && resultCode == RESULT_OK && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra(AlbumListActivity.EXTRA_SELECTED_PHOTO_FILE_PATHS);
            if (paths != null) {
                for (String path : paths) {
                    // Skips duplicates and anything past the fourth; e.g. with 3 held and 2 new
                    // paths, only the first new one is added.
                    if (!mPhotoPaths.contains(path) && mPhotoPaths.size() < MAX_PHOTO_COUNT) {
                        mPhotoPaths.add(path);
                    }
                }
            }
            // Inside the RESULT_OK branch, so a cancelled pick leaves the grid unchanged.
            showPhotos();
        }
    }

    private void showPhotos() {
        tv_num.setText(mPhotoPaths.size() + "/" + MAX_PHOTO_COUNT);
        mPhotoAdapter.notifyDataSetChanged();
    }

    private void sendFeedback() {
        String description = mDescription.getText().toString().trim();
        // Checks run in this order: problem, description, network. The first that fails shows its
        // toast, and nothing is sent.
        if (mProblem == null) {
            showToast("请选择问题类型", 2);
            return;
        }
        if (TextUtils.isEmpty(description)) {
            showToast("请描述您遇到的问题", 2);
            return;
        }
        if (!isNetworkAvailable()) {
            showToast("请检查网络连接后重试", 2);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray images = new JSONArray();
            for (String path : mPhotoPaths) {
                // Each photo is read fully into memory; one unreadable file stops the whole send
                // with the photo toast.
                images.put(Base64.encodeToString(readFile(new File(path)), Base64.NO_WRAP));
            }
            body.put("app", "xprint");
            body.put("app_version", "1.1.30");
            body.put("platform", "android");
            // Sends the category's display text, not its index.
            body.put("type", spinner.getSelectedItem().toString());
            body.put("problem", mProblem);
            body.put("description", description);
            body.put("images", images);
        } catch (JSONException | IOException e) {
            showToast("照片读取失败", 2);
            return;
        }
        // A new dialog is made on each send, and the callback dismisses the latest one.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("正在提交");
        // The dialog is not shown when the activity is already finishing.
        if (!isFinishing()) {
            loadingDialog.show();
        }
        // urlEncode turns the JSON keys into form fields, so images arrives as the JSON text of
        // the Base64 array.
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "POST", body.toString(), "/v1/help/feedback/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int code, String responseString) {
                // The reply may come after the user has left, so the dialog is only touched while
                // the activity is still running.
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                // Only code 0 closes the screen; login expiry, network and server errors all get
                // the same retry toast and keep what was typed.
                if (code == 0) {
                    showSuccessToast("提交成功，感谢您的反馈", 2);
                    finish();
                } else {
                    showToast("提交失败，请稍后重试", 2);
                }
            }
        });
    }

    private static byte[] readFile(File file) throws IOException {
        // The buffer is sized from the file's length at the time of the call; the loop is needed
        // because a single read may return fewer bytes.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // Stops early at end of stream, leaving the rest of the buffer zero.
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Example: 0 photos give 1 cell (add only), 3 give 4 cells, and 4 give 4 cells with no
            // add cell.
            return mPhotoPaths.size() < MAX_PHOTO_COUNT ? mPhotoPaths.size() + 1 : MAX_PHOTO_COUNT;
        }

        @Override
        public Object getItem(int position) {
            // The add cell has no item, so it returns null.
            return position < mPhotoPaths.size() ? mPhotoPaths.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every view this adapter makes is an ImageView, so the cast of a recycled view holds.
            ImageView imageView = convertView == null ? new ImageView(FeedBackV2Activity.this) : (ImageView) convertView;
            // Cells are square-ish at a quarter of the grid's width, e.g. a grid 800 px wide gives
            // 200 px tall cells.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getWidth() / 4));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (position < mPhotoPaths.size()) {
                Glide.with(FeedBackV2Activity.this).load(new File(mPhotoPaths.get(position))).into(imageView);
            } else {
                // Cancels any photo load still aimed at a recycled view, so it cannot cover the
                // add icon.
                Glide.clear(imageView);
                imageView.setImageResource(android.R.drawable.ic_input_add);
            }
            return imageView;
        }
    }

    /**
     * Each instance lists one fixed problem array, but both instances read and write the
     * activity's single mProblem.
     */
    class ProblemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] problems;

        ProblemAdapter(String[] problems) {
            this.problems = problems;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            // An anonymous subclass, because ViewHolder is abstract and needs no extra fields
            // here.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String problem = problems[position];
            CheckedTextView textView = (CheckedTextView) holder.itemView;
            textView.setText(problem);
            // The checked state comes only from mProblem, so at most one row across both lists is
            // checked.
            textView.setChecked(problem.equals(mProblem));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only this adapter redraws; the other list is hidden at the time, and
                    // switching the spinner clears mProblem and refreshes both.
                    mProblem = problem;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return problems.length;
        }
    }
}
