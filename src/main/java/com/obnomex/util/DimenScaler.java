/*
 * Scales view dimensions from a source device's screen size to the current screen, separately for
 * portrait and landscape. create reads a preset of four sizes and two per-view flag masks from
 * resources and XML attributes. scaleValue multiplies a value by current pixels over source
 * pixels, picking height or width through the masks. The measure-spec, margin, padding and
 * text-size helpers each pass their values through that rule with their own flag bit. Without a
 * preset, metrics stay null and every helper keeps values unchanged.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;

public class DimenScaler {

    protected int srcWidthPortrait; //The source device for device-flags
    protected int srcHeightPortrait; //The source device for device-flags
    protected int srcWidthLandscape;   //The source device for device-flags
    protected int srcHeightLandscape;   //The source device for device-flags

    protected DisplayMetrics displayMetrics;
    protected Configuration configuration;

    /**
     * Flag bits: 1 width, 2 height, 4/8/16/32 padding left, top, right, bottom, 64/128/256/512
     * margin left, top, right, bottom, 0x400 text size.
     */
    protected int scaleByWidthFlags; //which attributes should be scaled relative to device width ?
    protected int scaleByHeightFlags; //which attributes should be scaled relative to device height ?

    /**
     * Original margins captured on the first scaleMargins call, so later calls scale from them and
     * not from already scaled margins.
     */
    int[] marginValues;

    /**
     * The height mask wins when a flag is in both masks. Integer math truncates: with a 1080-pixel
     * source portrait width and a 720-pixel screen width, 31 becomes 31*720/1080 = 20. The product
     * is formed first, so it must fit in an int, and the chosen source size is the divisor.
     */
    public int scaleValue(int src, int attrFlag){

        if((scaleByHeightFlags&attrFlag) == attrFlag) {

            if(configuration != null && displayMetrics != null){

                if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE){ //portrait flags
                    src = (src * displayMetrics.heightPixels) / srcHeightPortrait;
                }else{ //landscape flags
                    src = (src * displayMetrics.heightPixels) / srcHeightLandscape;
                }
            }

        }else if((scaleByWidthFlags&attrFlag) == attrFlag) {

            if(configuration != null && displayMetrics != null){

                if(configuration.orientation != Configuration.ORIENTATION_LANDSCAPE){ //portrait flags
                    src = (src * displayMetrics.widthPixels) / srcWidthPortrait;
                }else{ //landscape flags
                    src = (src * displayMetrics.widthPixels) / srcWidthLandscape;
                }
            }
        }

        return src;
    }

    /**
     * getTextSize returns pixels and the result is set back in pixels, so the unit never changes;
     * float math keeps fractions, unlike scaleValue. The size is rewritten even when no flag
     * matched.
     */
    public void scaleTextSize(TextView textView){

        float textSize = textView.getTextSize();

        if((scaleByHeightFlags & 0x400) == 0x400) { //font size flag

            if (configuration != null && displayMetrics != null) {

                if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) { //portrait flags
                    textSize = (textSize * displayMetrics.heightPixels) / srcHeightPortrait;
                } else { //landscape flags
                    textSize = (textSize * displayMetrics.heightPixels) / srcHeightLandscape;
                }
            }

        }else if((scaleByWidthFlags & 0x400) == 0x400) { //font size flag

            if (configuration != null && displayMetrics != null) {

                if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) { //portrait flags
                    textSize = (textSize * displayMetrics.widthPixels) / srcWidthPortrait;
                } else { //landscape flags
                    textSize = (textSize * displayMetrics.widthPixels) / srcWidthLandscape;
                }
            }

        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


    }

    public static DimenScaler create(Context context, AttributeSet attrs){

        DimenScaler dimenScaler = new DimenScaler();

        Resources res = context.getResources();

        // App-wide preset; an empty array means no source device unless a view attribute supplies
        // one.
        int[] srcDevicePreset = res.getIntArray(R.array.dsSourceDeviceDef);
        if(srcDevicePreset.length == 0){
            srcDevicePreset = null;
        }

        if(attrs != null){ //fill flags for view

            //get resource-id's of ds-source device
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.obnomex.p4plib.R.styleable.DimenScaler, 0, 0);

            int dsDeviceResId = a.getResourceId( com.obnomex.p4plib.R.styleable.DimenScaler_dsSourceDevice, 0 );

            // A view-level source device replaces the app preset; if it points to an empty array,
            // scaling is off for this view even when the app preset exists.
            if( dsDeviceResId != 0 ){ //which device is the view's template defining ?
                int[] resValues = res.getIntArray( dsDeviceResId );
                if(resValues.length != 0){
                    srcDevicePreset = resValues;
                }else{
                    srcDevicePreset = null;
                }
            }

            // With attributes, every flag defaults to width scaling and none to height; with no
            // attributes both masks stay 0 and nothing is scaled.
            dimenScaler.scaleByWidthFlags = a.getInteger(com.obnomex.p4plib.R.styleable.DimenScaler_dsScaleByWidth, 0xFFFFFF);
            dimenScaler.scaleByHeightFlags = a.getInteger(com.obnomex.p4plib.R.styleable.DimenScaler_dsScaleByHeight, 0);
            a.recycle();

        }

        // Leaving displayMetrics and configuration null makes the scaling helpers pass values
        // through.
        if(srcDevicePreset == null){
            return dimenScaler;
        }

        //apply device-definitions
        dimenScaler.displayMetrics = res.getDisplayMetrics();
        dimenScaler.configuration = res.getConfiguration();

        int dvi = 0; //default device index

        // Entries 0 to 3 are portrait width, portrait height, landscape width, landscape height; a
        // preset with fewer than four entries throws ArrayIndexOutOfBoundsException.
        dimenScaler.srcWidthPortrait = srcDevicePreset[dvi++];
        dimenScaler.srcHeightPortrait = srcDevicePreset[dvi++];

        dimenScaler.srcWidthLandscape = srcDevicePreset[dvi++];
        dimenScaler.srcHeightLandscape = srcDevicePreset[dvi++];

        return dimenScaler;
    }

    /**
     * Only explicit pixel heights are scaled; MATCH_PARENT and WRAP_CONTENT leave the spec as is.
     * The view must already have layout params, and the mode is kept when the spec is rebuilt.
     */
    public int scaleHeightMeasureSpec(View view, int heightMeasureSpec){

        if(view.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT && view.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {

            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

            int scaledHeightSize = scaleValue(heightSize, 2); //height flag

            if(scaledHeightSize != heightSize)
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(scaledHeightSize, heightMode);

        }

        return heightMeasureSpec;
    }
    public void scaleMargins(View view){

        // Views whose layout params carry no margins are left alone.
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){

            final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

            if(marginValues == null){

                marginValues = new int[4];

                marginValues[0] = margins.leftMargin;
                marginValues[1] = margins.topMargin;
                marginValues[2] = margins.rightMargin;
                marginValues[3] = margins.bottomMargin;
            }

            //margin flags: left, top, right, bottom
            margins.setMargins(
                    scaleValue(marginValues[0], 64),
                    scaleValue(marginValues[1], 128),
                    scaleValue(marginValues[2], 256),
                    scaleValue(marginValues[3], 512)
            );

        }
    }

    /**
     * Reads the view's current padding on each call; flags 4 and 16 also cover start and end.
     */
    public void scalePadding(View view){
        //padding flags: left/start, top, right/end, bottom
        int paddingLeft = scaleValue(view.getPaddingLeft(), 4);
        int paddingTop = scaleValue(view.getPaddingTop(), 8);
        int paddingRight = scaleValue(view.getPaddingRight(), 16);
        int paddingBottom = scaleValue(view.getPaddingBottom(), 32);

        // Relative padding is read from start and end and written with setPaddingRelative, so
        // right-to-left layouts keep start and end on their own sides.
        if(view.isPaddingRelative()){
            paddingLeft = scaleValue(view.getPaddingStart(), 4);
            paddingRight = scaleValue(view.getPaddingEnd(), 16);
            view.setPaddingRelative(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }else {
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

    }

    /**
     * Same rule as scaleHeightMeasureSpec, for width with flag 1.
     */
    public int scaleWidthMeasureSpec(View view, int widthMeasureSpec){

        if(view.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && view.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {

            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

            int scaledWidthSize = scaleValue(widthSize, 1); //width flag

            if(scaledWidthSize != widthSize)
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(scaledWidthSize, widthMode);
        }
        return widthMeasureSpec;
    }

    public void setDisplayConfig(DisplayMetrics displayMetrics, Configuration configuration){
        // Without a source device preset, scaling stays disabled.
        if(srcWidthPortrait == 0 && srcHeightPortrait == 0 && srcWidthLandscape == 0 && srcHeightLandscape == 0){
            return;
        }
        // Replaces the values create took from resources; the orientation in configuration then
        // picks portrait or landscape source sizes.
        this.displayMetrics = displayMetrics;
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + srcWidthPortrait +
                ", mSrcDevHeightPort=" + srcHeightPortrait +
                ", mSrcDevWidthLand=" + srcWidthLandscape +
                ", mSrcDevHeightLand=" + srcHeightLandscape +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleByWidthFlags +
                ", mScaleByHeightFlags=" + scaleByHeightFlags +
                '}';
    }
}
