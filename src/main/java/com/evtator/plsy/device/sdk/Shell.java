/*
 * Runs shell commands on the device in three ways. exec_cmd_forground runs a command with sh -c
 * and collects its standard output, with an optional cap in characters. evtator_client_exec finds
 * an evtator_client binary in one of two system paths and gives it a single quoted string; that
 * string deletes a log file in /data/local/tmp, runs the argument with its output sent to that
 * file, then calls sync. After a zero exit it reads the tail of the file.
 * evtator_client_exec_socket builds the same string without a binary path, sends it over a local
 * socket and reads the same log file, so overlapping calls share that file.
 */
package com.evtator.plsy.device.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class Shell {
	private final static String TEMP_DIR = "/data/local/tmp";

    private static String TAG = "Shell";

	//前台执行,并获取其返回值,不要带&执行后台进程
	public static String exec_cmd_forground(String cmd, int out_limit) throws IOException {
		String ret = null;
		String str = "";
		Runtime runtime = Runtime.getRuntime();	  		
		// Wrapping the command in sh -c lets it contain pipes, redirections and several commands.
		Process proc = runtime.exec(new String[] { "sh", "-c", cmd });			
		if(proc != null) {
			InputStream in = proc.getInputStream();
			if(in != null) {
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder("");
				int i = 0;
				while(true) {
					str = br.readLine();
					if(str == null) {
						break;
					}
					// Every line after the first gets a leading newline, so the result never ends
					// with one.
					if(i>0) {
						str = "\n" + str;
					}
					if(out_limit<=0) {
						sb.append(str);
					}
					else {
						// The cap counts characters, including the added newlines. With a limit of
						// 10, a buffer of 8 characters and a next line "\nxyz", left is 2: only
						// "\nx" is appended and reading stops.
						int left = out_limit - sb.length();
						if(str.length()>=left) {
							sb.append(str.substring(0, left));
							break;
						}
						else {
							sb.append(str);
						}
					}
					i++;
				}
				ret = sb.toString();
				in.close();
			}
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			proc.destroy();
		}
		// Null only if the process or its stream was null; otherwise the collected text, which may
		// be empty.
		return ret;
	}
	
    /***
     *  通过强制安装的evtator_client执行特定的指令        
     *  @param arg 要传递给evtator_client的参数,输出会写到 /data/local/tmp/evtator_client_out.log
     *  @param out_limit 获取该文件的限制,为0不获取.	> 0获取尾部最多out_limit字节 <0获取全部; 
     *  @return 文件内容,未获取或失败时为空串
     */
	public static String evtator_client_exec(String arg, int out_limit) { 
		String evtator_client_arg = null;
		String rc_local_out = TEMP_DIR + File.separator + "evtator_client_out.log";
		String rc_out1 = ";";
		String rc_out = "rm -rf " + rc_local_out + ";";
		// With out_limit 0 the output is not redirected and the file is never read, so the method
		// returns an empty string.
		if(out_limit != 0) {
			rc_out1 = " >" + rc_local_out + " 2>&1;chmod 777 " + rc_local_out + ";";
		}
		
		//命令需带签名前缀
		String rc = "/system/vendor/bin/evtator_client";
		// The vendor path is tried before the system path; if neither exists, nothing runs and the
		// method returns an empty string.
		if(!(new File(rc).exists())) {
			rc = "/system/bin/evtator_client";
			if(!(new File(rc).exists())) {
				rc = null;			
			}
		}
		String ret = "";
		if(rc != null) {
			File dir = new File(TEMP_DIR);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			// For arg "ls" and a non-zero limit, the quoted part becomes: rm -rf <log>;ls ><log>
			// 2>&1;chmod 777 <log>;sync;
			evtator_client_arg = rc + " \"CLIENT_SIGNATURE_PLACEHOLDER " + rc_out + arg + rc_out1 + "sync;\"";
			    
                Runtime runtime = Runtime.getRuntime();    
                Process proc = null;
                
                try {                
    				proc = runtime.exec(new String[] { "sh", "-c", evtator_client_arg });
    					try {
    						int exit_val = proc.waitFor();
    						// The file is read only after a zero exit code, and only if the
    						// command created it.
    						if(exit_val == 0 && out_limit != 0 && (new File(rc_local_out)).exists()) {
    							FileInputStream in;
    						
    							in = new FileInputStream(rc_local_out);
    							// available() is taken as the file size. A positive limit keeps
    							// only the tail: total 500 with limit 100 skips 400 and reads 100;
    							// a negative limit reads all 500.
    							int total = in.available();	
    							int read_size = total;
    							int skip = 0;
    							if(out_limit > 0) {
    								if(read_size>out_limit) {
    									read_size = out_limit;
    								}
    								skip = total - read_size;
    							}
    							
    							byte[] buf = new byte[read_size];
    							in.skip(skip);
    							in.read(buf, 0, read_size);
    							in.close();
    							// The bytes are decoded with the platform default charset.
    							ret = new String(buf);
    						}
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}		  			
    			} catch (IOException e) {
    				e.printStackTrace();
    			} finally {
    				// The process is destroyed whether waiting or reading succeeded or failed.
    				if(proc != null) {
    					proc.destroy();
    				}
    			}
		}


		return ret;
	}

	public static String send_cmd_to_evtator_server(String cmd){
		if(cmd!=null && cmd.length()>0) {
			try {
				Socket socket = new Socket("127.0.0.1", 23);
				OutputStream out = socket.getOutputStream();
		        out.write(cmd.getBytes());
		        out.flush();
		        // 服务端执行完命令后关闭连接,等到那时再返回
		        socket.shutdownOutput();
		        // Reads and discards reply bytes until the server closes the connection, so the
		        // call blocks for the whole run. Any IOException is swallowed, and the method
		        // returns null in every case.
		        while(socket.getInputStream().read() != -1) {
		        }
		        socket.close();
			} catch (IOException e) {
				// 发送失败时忽略
			}
		}
		return null;
	}

    public static String evtator_client_exec_socket(String arg, int out_limit) {
		String evtator_client_arg = null;
		String rc_local_out = TEMP_DIR + File.separator + "evtator_client_out.log";
		String rc_out = "rm -rf " + rc_local_out + ";";
		String rc_out1 = ";";
		if(out_limit != 0) {
			rc_out1 = " >" + rc_local_out + " 2>&1;chmod 777 " + rc_local_out + ";";
		}

		//命令需带签名前缀
		evtator_client_arg = " \"CLIENT_SIGNATURE_PLACEHOLDER " + rc_out + arg + rc_out1 + "sync;\"";
        // Unlike evtator_client_exec, no binary path is put in front; the string starts with a
        // space and the quoted argument.
        Log.d(TAG, "exec evtator_client_arg " + evtator_client_arg);
		
		File dir = new File(TEMP_DIR);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		send_cmd_to_evtator_server(evtator_client_arg);
		
	    String ret = "";
	    // No exit status comes back over the socket, so the only check before reading is whether
	    // the file exists.
	    if(out_limit != 0) {
			try {	    	
		    	  File local_out = new File(rc_local_out);
		  
			      if(local_out.exists()) {
						FileInputStream in;
					
						in = new FileInputStream(rc_local_out);
						int total = in.available();	
						int read_size = total;
						int skip = 0;
							// Picks the tail the same way as evtator_client_exec: a positive limit
							// keeps the last out_limit bytes, and a negative one keeps them all.
							if(out_limit > 0) {
								if(read_size>out_limit) {
									read_size = out_limit;
								}
							skip = total - read_size;
						}
						
						byte[] buf = new byte[read_size];
						in.skip(skip);
						in.read(buf, 0, read_size);
						in.close();
						ret = new String(buf);
					}

			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    
	    Log.d(TAG, ret);

		return ret;
	}
}
