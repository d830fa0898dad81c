package app.minetor.mobile.lab

/**
 * Request codes must stay distinct so each activity result is routed correctly.
 */
private const val PICK_DOCUMENT_REQUEST = 48120
private const val PICK_IMAGES_REQUEST = 48121
private const val CAPTURE_PHOTO_REQUEST = 48122
private const val MAX_IMPORT_BYTES = 32 * 1024 * 1024
private const val MAX_SHARE_BYTES = 64 * 1024 * 1024
private const val MAX_IMAGE_SOURCE_BYTES = 32 * 1024 * 1024
private const val MAX_UPLOAD_IMAGE_BYTES = 5_000_000
