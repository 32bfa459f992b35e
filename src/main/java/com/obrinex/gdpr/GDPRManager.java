package com.obrinex.gdpr;

import com.obrinex.rxbase.Wrapper;

/**
 * A module that Wrapper.init instantiates; nothing in this program calls a member of it.
 */
public class GDPRManager extends Wrapper {
}
