package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {
    int getPageIndex();
    void attachViewPager(ViewPager viewPager);
}
