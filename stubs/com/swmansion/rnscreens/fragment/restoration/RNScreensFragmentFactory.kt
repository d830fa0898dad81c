// Stand-in for react-native-screens (it needs React Native): a plain FragmentFactory.
package com.swmansion.rnscreens.fragment.restoration

class RNScreensFragmentFactory : androidx.fragment.app.FragmentFactory()
