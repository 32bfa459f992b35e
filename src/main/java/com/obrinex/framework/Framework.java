package com.obrinex.framework;

import com.obrinex.rxbase.Wrapper;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class Framework extends Wrapper {

    /**
     * Hands the app JSON and the module classes, in their order, to Wrapper.init.
     */
    public static void init(String appJson, Class<? extends Wrapper>[] integrationClass) {
        Wrapper.init(appJson, new LinkedHashSet<>(Arrays.asList(integrationClass)));
    }
}
