/*
 * Navigation contract: pushes fragments by class, normally or modally, tells whether a class is
 * already stacked, and pops the top.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.fragments.BaseFragment;

public interface FragmentService {
	<T extends BaseFragment> T pushFragment(Class<T> fragmentClazz);
	<T extends BaseFragment> T pushModalFragment(Class<T> fragmentClazz);

	<T extends BaseFragment> boolean isFragmentInStack(Class<T> fragmentClass);

	void popFragment();
}
