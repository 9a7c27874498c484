/*
 * Ties GCM registration to Amazon SNS. start() registers with GCM, and the resulting registration
 * ID comes back through SNSGCMIntentService into CreatePlatformEndPoint. That task builds the
 * shared static snsClient, creates an SNS endpoint, caches its ARN and subscribes to each
 * configured topic. subscribe, unsubscribe and unsubscribeAll all call snsClient, so they depend
 * on that task having run. They keep a cached map from topic ARN to subscription ARN under
 * TOPICS_KEY.
 */
package com.tellalix.mvolveapppush;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.google.android.gcm.GCMRegistrar;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveappcore.MMString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SNSManager
{
	/**
	 * Used as both key and group for the cached endpoint ARN, which getToken returns instead of
	 * the GCM registration ID.
	 */
	private static final String PUSH_TOKEN = "SNSManagerToken";
	private static final String TOPICS_KEY = "SNSManagerTopics";
	/**
	 * Replaced on each endpoint creation and shared by every subscribe and unsubscribe thread.
	 */
	private static AmazonSNS snsClient;
	private static CreatePlatformEndpointRequest platformEndpointRequest;

	/**
	 * params[0] must be the GCM registration ID as a String, and the task always returns null.
	 */
	public static class CreatePlatformEndPoint extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			MMApplication mmapp = MMApplication.getMMApplication();
			MMPushInfos infos = mmapp.getPushInfos();

			try
			{
				if (infos != null)
				{
					final String id = infos.getSNSAccessKeyId();
					final String secretkey = infos.getSNSSecretKey();
					String platformApplicationArn = infos.getSNSplatformApplicationArn();
					ArrayList<String> topicsArn = infos.getSNSTopicsArn();

					// Wraps the access key and secret from the push infos so the SNS client can
					// sign its requests.
					AWSCredentials credentials = new AWSCredentials()
					{
						public String getAWSSecretKey() { return secretkey; }
						public String getAWSAccessKeyId() { return id; }
					};

					snsClient = new AmazonSNSClient(credentials);

					// For example, manufacturer "LGE", model "Nexus 5" and serial "abc" give "LGE
					// Nexus 5-abc", and then "lge_nexus_5-abc", lower-cased in the default locale.
					String customPushData = (Build.MANUFACTURER + " " + Build.MODEL + "-" + Build.SERIAL).replaceAll(" ", "_").toLowerCase(Locale.getDefault());
					String token = (String) params[0];

					platformEndpointRequest = new CreatePlatformEndpointRequest();
					platformEndpointRequest.setCustomUserData(customPushData);
					platformEndpointRequest.setToken(token);
					platformEndpointRequest.setPlatformApplicationArn(platformApplicationArn);

					CreatePlatformEndpointResult platform = snsClient.createPlatformEndpoint(platformEndpointRequest);
					String tok = (platform == null) ? null:platform.getEndpointArn();

					if (!MMString.isEmpty(tok))
					{
						// The subscriptions cached for another endpoint are not this one's, which
						// subscribes to the topics anew
						if (!tok.equals(getToken()))
						{
							MMCache.removePermanentForKey(TOPICS_KEY);
						}
						// Once stored, getToken returns this ARN, and subscribe uses it as the
						// endpoint to subscribe.
						MMCache.putPermanentObjectRemovingBefore(tok, PUSH_TOKEN, PUSH_TOKEN);
						MMLog.d("", "SNS arn = " + tok);
					}
					else
					{
						MMLog.d("", "CreatePlatformEndPoint returns null token");
					}

					// This runs even when no ARN came back, in which case each subscribe uses
					// whatever getToken still has cached.
					if (topicsArn != null)
					{
						for (final String topicArn : topicsArn)
						{
							SNSManager.subscribe(topicArn);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, whether from the SNS calls or from a missing params[0], is logged
				// here, and the task still returns null.
				MMLog.e("", "Amazon Exception" + e.getMessage());
			}

			return null;
		}


	}

	/**
	 * Before registering, the device and manifest are checked for GCM support. The registration ID
	 * arrives later, asynchronously, in SNSGCMIntentService.onRegistered.
	 */
	public static void start()
	{
		MMApplication mmapp = MMApplication.getMMApplication();
		MMPushInfos infos = mmapp.getPushInfos();

		if (infos != null)
		{
			String sender = infos.getSenderID();

			GCMRegistrar.checkDevice(mmapp);
			GCMRegistrar.checkManifest(mmapp);

			GCMRegistrar.register(mmapp, sender);
		}
	}

	/**
	 * The "message" extra is preferred, with "default" as the fallback. The text is URL-decoded as
	 * UTF-8, so "a+b%21" becomes "a b!"; text that is not URL-encoded, such as "100% free", is kept
	 * as it is.
	 */
	public static MMPushManager.MMNotification createNotification(Context ctx, Intent intent)
	{
		String message = intent.getExtras().getString("message");
		
		if (message == null)
		{
			message = intent.getExtras().getString("default");
		}
		
		try
		{
			// If the escapes are malformed, decode throws before the assignment, so message keeps
			// its raw text.
			message = URLDecoder.decode(message, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return new MMPushManager.MMNotification(System.currentTimeMillis(),message , false);
	}

	/**
	 * Returns the cached SNS endpoint ARN, or "" when none is stored. It never returns null.
	 */
	public static String getToken()
	{
		String tok = (String) MMCache.getPermanentObject(PUSH_TOKEN, PUSH_TOKEN);
		
		if (MMString.isEmpty(tok))
		{
			tok = "";
		}
		
		return tok;
	}

	/**
	 * Each call runs on its own thread, one after another. The cache maps topic ARN to subscription
	 * ARN, and a topic already in it is skipped, so repeated calls subscribe once. After each
	 * success the whole map is written back.
	 */
	public static void subscribe(final String topic)
	{
		if (!MMString.isEmpty(topic))
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					// One subscription at a time, so that each one's entry stays in the cached map
					synchronized (SNSManager.class)
					{
						// The token is the endpoint ARN, and the "application" protocol below
						// subscribes that endpoint to the topic.
						String token = getToken();
					
						if (MMString.isEmpty(token))
						{
							MMLog.d("", "Empty device token");
						}
						else
						{
							@SuppressWarnings("unchecked")
							HashMap<String, String> topics = (HashMap<String, String>) MMCache.getPermanentObject(TOPICS_KEY, TOPICS_KEY);
						
							// The map is absent before the first subscription and after
							// unsubscribeAll or an endpoint change clears it.
							if (topics == null)
							{
								topics = new HashMap<String, String>();
							}
						
							if (topics.get(topic) == null)
							{
								try
								{
									// The arguments are the topic ARN, the protocol and the
									// endpoint.
									SubscribeResult sr = snsClient.subscribe(new SubscribeRequest(topic, "application", token));
									String subscriptionArn = (sr == null) ? null : sr.getSubscriptionArn();
								
									if (!MMString.isEmpty(subscriptionArn))
									{
										topics.put(topic, subscriptionArn);
									
										MMCache.putPermanentObjectRemovingBefore(topics, TOPICS_KEY, TOPICS_KEY);
									
										MMLog.d("", "SNS Subscription arn for topic " + topic + " = " + subscriptionArn);
									}
									else
									{
										MMLog.d("", "Empty devive token unable to subscribe to topic " + topic);
									}
								}
								catch (Exception e)
								{
									// A failed topic is not added to the map, so a later call for
									// it tries again.
									e.printStackTrace();
								}
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Looks up the subscription ARN cached for the topic. A topic that was never subscribed does
	 * nothing.
	 */
	public static void unsubscribe(final String topic)
	{
		if (!MMString.isEmpty(topic))
		{
			// "@all" stands for every subscribed topic
			if (topic.equalsIgnoreCase("@all"))
			{
				unsubscribeAll();
			}
			else
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						@SuppressWarnings("unchecked")
						HashMap<String, String> topics = (HashMap<String, String>) MMCache.getPermanentObject(TOPICS_KEY, TOPICS_KEY);
						
						if (topics != null)
						{
							try
							{
								String arn = topics.get(topic);
								
								if (arn != null)
								{
									// The entry is removed and the map saved only after SNS
									// accepts the call. If the call throws, the entry stays, so a
									// later call can try again.
									snsClient.unsubscribe(arn);
									
									topics.remove(topic);
									
									MMCache.putPermanentObjectRemovingBefore(topics, TOPICS_KEY, TOPICS_KEY);
									
									MMLog.d("", "SNS Unsubscribed from topic " + topic);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Sends an unsubscribe for every cached subscription ARN, then drops the whole map.
	 */
	public static void unsubscribeAll()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				@SuppressWarnings("unchecked")
				HashMap<String, String> topics = (HashMap<String, String>) MMCache.getPermanentObject(TOPICS_KEY, TOPICS_KEY);

				try
				{
					if (topics != null)
					{
						for (String arn : topics.values())
						{
							snsClient.unsubscribe(arn);
						}
						
						// This is reached only if every unsubscribe succeeded. A failure part way
						// through leaves the full map cached, including entries already removed
						// from SNS.
						MMCache.removePermanentForKey(TOPICS_KEY);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
}
