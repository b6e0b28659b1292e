/*
 * The listener that the SDK loading the inspector hands to initializeSDK; InspectorManager keeps it
 * in its listener property. Nothing in the inspector calls it yet, so it declares no members.
 */
package com.webengage.inspector

interface WEInspectorListener
