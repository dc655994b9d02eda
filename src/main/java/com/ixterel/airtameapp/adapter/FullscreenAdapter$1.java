package com.ixterel.airtameapp.adapter;

/**
 * An empty class: it declares no fields, methods or supertype.
 */
class FullscreenAdapter$1 {
}
