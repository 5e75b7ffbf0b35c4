package com.altatix.codemap.inspect.references

/** A page to learn from: its title, the site it is on, and its address. */
data class LearnLink(val title: String, val site: String, val url: String)
