/*
 * Inflates the frag_chat_plain layout without attaching it to the container, and adds no state or
 * behaviour of its own.
 */
package cydania.g360.chat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cydania.g360.R;

public class PlainFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_chat_plain, container, false);
        return v;
    }

}
