package com.neva;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: the arguments of an IDispatch call, in the
 * order they were added.
 */
public class COMDispParams {

    private final List<COMVariant> args = new ArrayList<COMVariant>();

    public void addArg(COMVariant arg) {
        args.add(arg);
    }

    int count() {
        return args.size();
    }

    COMVariant getArg(int index) {
        return args.get(index);
    }
}
