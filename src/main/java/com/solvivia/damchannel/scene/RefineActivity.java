/*
 * A screen for choosing search filters: nine custom CheckBox toggles, each with a label, read from
 * and written to static RefineData flags. setLayout sizes every view through LayoutUtility and
 * then sets each checkbox from the matching RefineData getter. The clear button only unchecks the
 * boxes on screen. Nothing is stored until the search button copies all nine states into
 * RefineData and finishes with RESULT_OK. Closing or going back finishes with RESULT_CANCELED and
 * leaves RefineData as it was, and every exit calls slideDown after finish.
 */
package com.solvivia.damchannel.scene;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.data.RefineData;
import com.solvivia.damchannel.utility.CheckBox;
import com.solvivia.damchannel.utility.LayoutUtility;

public class RefineActivity extends BaseActivity {

    /**
     * Assigned in setLayout. The clear and search listeners read all nine, which works because
     * clicks can only arrive after setLayout has assigned them.
     */
    CheckBox mLDSCheckBox;
    CheckBox mLDCheckBox;
    CheckBox mPDCheckBox;
    CheckBox mLDAICheckBox;
    CheckBox mPMDGCheckBox;
    CheckBox mPMDCheckBox;
    CheckBox mDTMCheckBox;
    CheckBox mDTCheckBox;
    CheckBox mPMAICheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refine);
        // Must come after setContentView, since setLayout finds every view by id in that layout.
        this.setLayout();
    }

    @Override
    protected void setLayout() {

        // 閉じるボタン
        ImageView btnClose = (ImageView) findViewById(R.id.btn_close);
        LayoutUtility.convertSize(btnClose, 42, 42, 30, 36, 0, 36);
        // The click is taken by this separate range view, not by the close icon itself.
        View btnCloseRange = findViewById(R.id.btn_close_range);
        btnCloseRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_CANCELED with no write to RefineData: unsaved checkbox changes are thrown
                // away.
                setResult(RESULT_CANCELED);
                finish();
                slideDown();
            }
        });

        TextView clearText = (TextView) findViewById(R.id.clearText);
        LayoutUtility.setScaleMargins(clearText, 0, 36, 30, 36);
        LayoutUtility.setTextSize(clearText, 28);
        // チェックボックス群のクリア
        findViewById(R.id.clearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes only the on-screen state. If the user then closes instead of searching,
                // the stored filters stay as they were.
                mLDSCheckBox.setClick(false);
                mLDCheckBox.setClick(false);
                mPDCheckBox.setClick(false);
                mLDAICheckBox.setClick(false);
                mPMDGCheckBox.setClick(false);
                mPMDCheckBox.setClick(false);
                mDTMCheckBox.setClick(false);
                mDTCheckBox.setClick(false);
                mPMAICheckBox.setClick(false);
            }
        });

        TextView refineMachineText = (TextView) findViewById(R.id.refineMachineText);
        LayoutUtility.setScaleMargins(refineMachineText, 30, 11, 0, 11);
        LayoutUtility.setTextSize(refineMachineText, 30);

        // LDS
        TextView ldsText = (TextView) findViewById(R.id.ldsText);
        LayoutUtility.setScaleMargins(ldsText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(ldsText, 28);

        // Each filter row follows the same pattern: label margins and text size, checkbox scaled
        // to 98 by 102 with padding, then its initial state from RefineData. Adding a filter needs
        // a field, a block like this, a line in the clear listener and a line in the search
        // listener.
        mLDSCheckBox = (CheckBox) findViewById(R.id.ldsCheckBox);
        LayoutUtility.convertSize(mLDSCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mLDSCheckBox, 30, 32, 30, 32);
        mLDSCheckBox.setClick(RefineData.isLDS());

        // LD
        TextView ldText = (TextView) findViewById(R.id.ldText);
        LayoutUtility.setScaleMargins(ldText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(ldText, 28);

        mLDCheckBox = (CheckBox) findViewById(R.id.ldCheckBox);
        LayoutUtility.convertSize(mLDCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mLDCheckBox, 30, 32, 30, 32);
        mLDCheckBox.setClick(RefineData.isLD());

        // PD
        TextView pdText = (TextView) findViewById(R.id.pdText);
        LayoutUtility.setScaleMargins(pdText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(pdText, 28);

        mPDCheckBox = (CheckBox) findViewById(R.id.pdCheckBox);
        LayoutUtility.convertSize(mPDCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mPDCheckBox, 30, 32, 30, 32);
        mPDCheckBox.setClick(RefineData.isPD());

        // LDAI
        TextView ldaiText = (TextView) findViewById(R.id.ldaiText);
        LayoutUtility.setScaleMargins(ldaiText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(ldaiText, 28);

        mLDAICheckBox = (CheckBox) findViewById(R.id.ldaiCheckBox);
        LayoutUtility.convertSize(mLDAICheckBox, 98, 102);
        LayoutUtility.setScalePadding(mLDAICheckBox, 30, 32, 30, 32);
        mLDAICheckBox.setClick(RefineData.isLDAI());

        // Heading for the second group of checkboxes, with a larger top margin (47) than the first
        // heading (11), which separates the groups.
        TextView refineFeatureText = (TextView) findViewById(R.id.refineFeatureText);
        LayoutUtility.setScaleMargins(refineFeatureText, 30, 47, 0, 11);
        LayoutUtility.setTextSize(refineFeatureText, 30);

        // PMDG
        TextView pmdgText = (TextView) findViewById(R.id.pmdgText);
        LayoutUtility.setScaleMargins(pmdgText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(pmdgText, 28);

        mPMDGCheckBox = (CheckBox) findViewById(R.id.pmdgCheckBox);
        LayoutUtility.convertSize(mPMDGCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mPMDGCheckBox, 30, 32, 30, 32);
        mPMDGCheckBox.setClick(RefineData.isPMDG());

        // PMD
        TextView dtpmdText = (TextView) findViewById(R.id.dtpmdText);
        LayoutUtility.setScaleMargins(dtpmdText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(dtpmdText, 28);

        mPMDCheckBox = (CheckBox) findViewById(R.id.pmdCheckBox);
        LayoutUtility.convertSize(mPMDCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mPMDCheckBox, 30, 32, 30, 32);
        mPMDCheckBox.setClick(RefineData.isPMD());

        // DTM
        TextView dtmText = (TextView) findViewById(R.id.dtmText);
        LayoutUtility.setScaleMargins(dtmText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(dtmText, 28);

        mDTMCheckBox = (CheckBox) findViewById(R.id.dtmCheckBox);
        LayoutUtility.convertSize(mDTMCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mDTMCheckBox, 30, 32, 30, 32);
        mDTMCheckBox.setClick(RefineData.isDTM());

        // DT
        TextView dtText = (TextView) findViewById(R.id.dtText);
        LayoutUtility.setScaleMargins(dtText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(dtText, 28);

        mDTCheckBox = (CheckBox) findViewById(R.id.dtCheckBox);
        LayoutUtility.convertSize(mDTCheckBox, 98, 102);
        LayoutUtility.setScalePadding(mDTCheckBox, 30, 32, 30, 32);
        mDTCheckBox.setClick(RefineData.isDT());

        // PMAI
        TextView pmaiText = (TextView) findViewById(R.id.pmaiText);
        LayoutUtility.setScaleMargins(pmaiText, 30, 32, 30, 32);
        LayoutUtility.setTextSize(pmaiText, 28);

        mPMAICheckBox = (CheckBox) findViewById(R.id.pmaiCheckBox);
        LayoutUtility.convertSize(mPMAICheckBox, 98, 102);
        LayoutUtility.setScalePadding(mPMAICheckBox, 30, 32, 30, 32);
        mPMAICheckBox.setClick(RefineData.isPMAI());

        TextView refineSearchText = (TextView) findViewById(R.id.refineSearchText);
        // The search button is a TextView scaled to 440 by 84 and handles its own click.
        LayoutUtility.convertSize(refineSearchText, 440, 84);
        LayoutUtility.setTextSize(refineSearchText, 28);

        // 検索実行
        refineSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All nine flags are written before finishing, so the caller sees a complete set
                // when it gets RESULT_OK.
                RefineData.setLDS(mLDSCheckBox.isClick());
                RefineData.setLD(mLDCheckBox.isClick());
                RefineData.setPD(mPDCheckBox.isClick());
                RefineData.setLdai(mLDAICheckBox.isClick());
                RefineData.setPMDG(mPMDGCheckBox.isClick());
                RefineData.setPMD(mPMDCheckBox.isClick());
                RefineData.setDTM(mDTMCheckBox.isClick());
                RefineData.setDT(mDTCheckBox.isClick());
                RefineData.setPMAI(mPMAICheckBox.isClick());
                // setResult must come before finish, or the caller does not get RESULT_OK.
                setResult(RESULT_OK);
                finish();
                slideDown();
            }
        });

    }

    /**
     * Overrides Activity.onBackPressed. setResult comes before super because super finishes the
     * activity, and back, like close, saves no checkbox changes.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        slideDown();
    }
}
