package com.altatix.ai

/** One file or folder the model read while it wrote a brief. */
class FolderRead(val path: String)
