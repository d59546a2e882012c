/*
 * Builds one tab page from the number given to newInstance: pages 1 and 2 inflate layouts with
 * numeric entry fields, and any other number inflates page 3. The number travels in the fragment's
 * arguments Bundle and is read back in onCreate, which runs before onCreateView.
 */
package com.zenredor.air_set_2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class PageFragment extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;

    public static PageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view;


        if (mPage==1)
        {view = inflater.inflate(R.layout.fragment_page_1, container, false);


            EditText edT_SetCurrent = (EditText) view.findViewById(R.id.edT_SetCurrent);
            // TYPE_CLASS_PHONE brings up the phone keypad; MainActivity still parses the text and
            // reports input it cannot read as a number.
            edT_SetCurrent.setInputType(InputType.TYPE_CLASS_PHONE);

        }
        else if (mPage==2) {
            view = inflater.inflate(R.layout.fragment_page_2, container, false);

            EditText edT_SetDMXaddr = (EditText) view.findViewById(R.id.edT_SetDMXaddr);
            edT_SetDMXaddr.setInputType(InputType.TYPE_CLASS_PHONE);

        }

        else
        {
            view = inflater.inflate(R.layout.fragment_page_3, container, false);
        }


        return view;
    }
}
