package com.obnomex.paylib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DictionarySkuMappingTest {

    @Test
    public void mapsBothWaysAndLowerCasesUnknownSkus() throws Exception {
        DictionarySkuMapping mapping = new DictionarySkuMapping("{\"LZ_Abo_Month\":\"LZ_ABO_month\"}");
        // A known sku maps to lower case and back to the key's exact spelling; an unknown one is
        // only lower-cased, and passes unchanged the other way.
        assertEquals("lz_abo_month", mapping.toLowerSku("LZ_Abo_Month"));
        assertEquals("LZ_Abo_Month", mapping.toOriginalSku("lz_abo_month"));
        assertEquals("other_sku", mapping.toLowerSku("Other_SKU"));
        assertEquals("unknown", mapping.toOriginalSku("unknown"));
    }
}
