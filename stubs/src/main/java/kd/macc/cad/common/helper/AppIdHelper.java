package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

/**
 * Stand-in for the maker's cost-accounting library: the app a view was opened in.
 */
public class AppIdHelper {

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
