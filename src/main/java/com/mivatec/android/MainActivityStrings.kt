package com.mivatec.android

// Texts of the share-failure dialog.
object MainActivityStrings {
    const val SHARE_FAILURE_DISMISS = "知道了"
    const val SHARE_FAILURE_TITLE = "没有收进来"
    const val SHARE_FAILURE_GENERIC = "这次分享没有保存成功，可以重试，或回到原来的 App 再分享一次。"
}
