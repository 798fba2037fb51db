package com.prinevia.zips.framework;

import android.support.v4.app.Fragment;

import java.util.Stack;

/**
 * Headless retained fragment that carries the navigation stack across activity recreation.
 */
public class BackStackFragment extends BaseFragment
{
   //this is a Stack which will keep your Fragments
   public Stack<Fragment> backStack = new Stack<>();

}
