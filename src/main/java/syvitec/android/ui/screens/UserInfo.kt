package syvitec.android.ui.screens

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import syvitec.android.SisStore
import syvitec.android.ui.WithCachedResource

@Composable
fun SisUserInfoHeader() {
  Text("User Info")
}

@Composable
fun SisUserInfoContent() {
  WithCachedResource(SisStore.selfUserInfoCached) {
  }
}
